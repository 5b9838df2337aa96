/**
 * Build switches.
 */
public class Config {
	
	// Plays the optional sound effects (46-49)
	public static final boolean enableDebug = true;

}
