import javax.microedition.lcdui.Graphics;

/**
 * The cutscene screen (MenuCanvas state 5). A cutscene uses sprite group 1 + cutsceneId; its
 * pictures are the animation ART + cutsceneId, one frame every FRAME_TIME ms. At the end, or on any
 * key, the follow-up action is queued.
 */
public class GameStatus {
	
	private static final int ART = 900;
	private static final int FRAME_TIME = 1500;
	
	public static int cutsceneId;
	
	// Rows {level, cutscene}: the levels that show an intro before play
	public static byte[][] cutsceneTable = { { 0, 0 } };
	
	// True while a level is started through its intro
	public static boolean hasCutscene;
	
	// Set once the mid-level cutscene (13) has been shown
	public static boolean eventStarted;
	
	private static int time;
	private static boolean ended;
	
	public static void reset() {
		
		time = 0;
		ended = false;
		// No soft keys: any key skips
		TextUtil.clearSoftKeys();
		
	}
	
	public static void handleKey(int key) {
		
		end();
		
	}
	
	public static int handleTick(int dt) {
		
		time += dt;
		if (time >= FRAME_TIME * TextUtil.getFrameCount(ART + cutsceneId)) { end(); }
		return 0;
		
	}
	
	public static int handleRender(int type) {
		
		Graphics g = TextUtil.getGraphics();
		g.setClip(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, TextUtil.screenWidth, TextUtil.screenHeight);
		
		int frame = Math.min(time / FRAME_TIME, TextUtil.getFrameCount(ART + cutsceneId) - 1);
		TextUtil.drawSpriteFrame(TextUtil.screenWidth >> 1, TextUtil.screenHeight >> 1, ART + cutsceneId, frame);
		return 0;
		
	}
	
	/**
	 * 51 starts the level after its intro, 52 goes to the high scores after the ending (1) of
	 * the last level, 50 resumes the level after any other cutscene (SettingsStore.gameOver is
	 * set by the mid-level ones and cleared by action 50).
	 */
	private static void end() {
		
		if (ended) { return; }
		ended = true;
		
		if (hasCutscene) {
			hasCutscene = false;
			TextUtil.enqueueAction(51);
		} else if (cutsceneId == 1 && !SettingsStore.gameOver) {
			TextUtil.enqueueAction(52);
		} else {
			TextUtil.enqueueAction(50);
		}
		
	}

}
