/*
 * Runs the client's startup screens: a two-stage timed logo, a blinking prompt, a stepped loading
 * sequence with a tip screen, the main menu, and the loading screens shown while entering the game
 * world. The advance methods perform at most one step per call (except where cases fall through)
 * and keep their progress in the shared static loadStep, which the tip screens also read to
 * animate their trailing dots. Menu selection lives in the static menuIndex and is mapped through
 * ImageAssets.menuStages to runStage, which starts login threads, loads UI layouts or shows the
 * exit dialog. Waiting steps poll IdRegistry.removeId and stay on the same step until it returns
 * true.
 */
package com.galmelix.view.menu;

import com.galmelix.net.SocketClient;
import com.galmelix.net.handler.TabDataHandler;
import com.galmelix.login.LoginHandler;
import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.Image;
import com.galmelix.markup.ImageLoader;
import com.galmelix.markup.Packet;
import com.galmelix.markup.TextLayout;
import com.galmelix.dispatch.DataIds;
import com.galmelix.dispatch.EffectLoader;
import com.galmelix.view.canvas.GameFlow;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.map.MapUtil;
import com.galmelix.view.sprite.ChatPanel;
import com.galmelix.view.sprite.IdRegistry;
import com.galmelix.view.sprite.ObjectManager;

/**
 * Per-screen state (logo phase, timer, tip image, status texts) belongs to the single instance
 * from getInstance, while loadStep, menuIndex, logoImage and blinkTick are static and shared.
 */
public final class SplashScreen {

    /**
     * Holds logo_0.png or logo_1.png while drawLogo runs and is set back to null once the logo
     * sequence ends.
     */
    public static Image logoImage;
    /**
     * Shared by advanceLoadStep, advanceGameInit and advanceResourceLoad; advanceLoadStep sets it
     * back to 0 on finishing, which is the start value the other two sequences expect.
     */
    public static int loadStep = 0;

    private static SplashScreen instance;
    /**
     * drawLogo state: 0 loads the first logo, 1 shows it on white, 2 shows logo_1 on black, and
     * any other value ends the sequence.
     */
    private int phase = 0;
    /**
     * Set by startTimer and compared by checkTimeout against a 2000 ms limit.
     */
    private long startTime;
    private boolean timeUp;
    /**
     * Rendered by pickRandomTip; while it is null, drawTip picks a new tip.
     */
    private Image tipImage;
    /**
     * Indexed by loadStep % 3, so the dot count changes only when the step changes, not on every
     * frame. Example: loadStep 20 gives 20 % 3 = 2 and shows three dots.
     */
    private static String[] loadingDots = {".  ", ".. ", "..."};
    /**
     * Counts drawPressAnyKey calls; the prompt is hidden whenever the count is a multiple of 4, so
     * it shows on three calls out of four.
     */
    private static int blinkTick = 0;

    // -------- Loading animation state --------
    private int barFrame = 0;  // cycles 0-9 then resets; drives clip width

    private static int[] positiveOffsets = {0, 4, 8, 12, 16, 20, 24, 28, 28, 28};
    private static int[] signedOffsets   = {0, 4, 8, 12, 16, 20, 24, 28, 28, 28, 0, -4, -8, -12, -16, -20, -24, -28, -28};

    /**
     * Creates the instance lazily on first call and returns the same object afterwards.
     */
    public static SplashScreen getInstance() {
        if (instance == null) {
            instance = new SplashScreen();
        }
        return instance;
    }

    // -------- Menu state --------
    public static int menuIndex = 0;
    /**
     * Written by advanceLoadStep and drawn with trailing dots by drawTip.
     */
    private String statusText = "";
    /**
     * pickRandomTip renders one randomly chosen entry into tipImage.
     */
    private String[] tips = {
        "\u5982\u4f55\u6253\u9020\u795e\u5175\u5229\u5668?\u5f3a\u5316!\u5b9d\u77f3!\u9644\u9b54!\u6b66\u9b42!",
        "\u5750\u9a91\u53ef\u4ee5\u8fdb\u884c\u5c5e\u6027\u5f3a\u5316\u548c\u6210\u957f\u5f3a\u5316~",
        "\u6bcf\u9694\u5341\u7ea7\u5c31\u4f1a\u9886\u609f\u65b0\u7684\u804c\u4e1a\u6280\u80fd.",
        "\u5b89\u5168\u533a\u5185\u8c22\u7edd\u6253\u67b6\u6597\u6bb4!\u6069\u6028\u60c5\u4ec7!\u51fa\u95e8\u53f3\u8f6c!",
        "\u514d\u8d39\u662f\u738b\u9053!\u8bb0\u5f97\u6bcf\u5929\u8981\u53bb\u4e34\u5b89\u9886\u53d6\u836f\u54c1!",
        "\u6309\u201c*\u201d\u952e\u53ef\u4ee5\u5207\u6362\u4f60\u5f53\u524d\u9009\u62e9\u7684\u76ee\u6807.",
        "\u6309\u201c0\u201d\u952e\u80fd\u5feb\u901f\u67e5\u770b\u7269\u54c1\u7684\u8be6\u7ec6\u8bf4\u660e.",
        "\u6309\u201c9\u201d\u952e\u80fd\u5feb\u901f\u5207\u6362\u4e24\u5957\u5feb\u6377\u680f,\u65b9\u4fbf\u6613\u7528.",
        "\u6309\u201c6\u201d\u952e\u80fd\u5feb\u901f\u5207\u6362\u7126\u70b9\u76ee\u6807\u9009\u62e9\u6a21\u5f0f.",
        "\u5929\u5b50\u4f20\u968f\u65f6\u6b22\u8fce\u60a8\u63d0\u51fa\u5b9d\u8d35\u7684\u6539\u5584\u610f\u89c1!",
        "\u9ec4\u8272\u7684\u201c!\u201d\u8868\u793a\u6709\u65b0\u7684\u5192\u9669\u5728\u7b49\u7740\u4f60.",
        "\u7070\u8272\u7684\u201c?\u201d\u8868\u793a\u4efb\u52a1\u8fd8\u6ca1\u6709\u5b8c\u6210\u5462.",
        "\u9ec4\u8272\u7684\u201c?\u201d\u8868\u793a\u4efb\u52a1\u5df2\u7ecf\u641e\u5b9a\u5566.",
        "\u6309\u4e2d\u952e\u5c31\u53ef\u4ee5\u5411\u654c\u4eba\u53d1\u8d77\u51f6\u731b\u7684\u8fdb\u653b!",
        "\u7d2b\u8272\u7684\u88c5\u5907\u662f\u53f2\u8bd7\u7ea7\u7684!\u662f\u975e\u5e38\u5f3a\u529b\u7684!",
        "\u60f3\u81f4\u5bcc?\u597d\u597d\u5229\u7528\u62cd\u5356\u884c\u5594!",
        "\u4e3b\u7ebf\u4efb\u52a1\u53e3\u53f7:\u201c\u597d\u73a9\u5956\u52b1\u9ad8!\u4e00\u4e2a\u4e0d\u80fd\u5c11!\u201d",
        "\u9ad8\u624b\u90fd\u4f1a\u628a\u5e38\u7528\u7684\u6280\u80fd\u8bbe\u7f6e\u6210\u5feb\u6377\u952e\u54fc.",
        "\u840d\u6c34\u76f8\u9022\u7686\u662f\u7f18,\u5584\u5f85\u4ed6\u4eba\u6709\u4f59\u9999.",
        "\u7edd\u5bf9\u8981\u52a0\u5165\u5e2e\u6d3e!\u7ed3\u4ea4\u82f1\u96c4\u8c6a\u6770!\u95ef\u8361\u5929\u5b50\u6c5f\u6e56!",
        "\u81ea\u52a8\u5bfb\u8def\u5c31\u662f\u95ed\u7740\u773c\u775b\u90fd\u80fd\u627e\u5230\u8ff7\u5bab\u7684\u51fa\u53e3.",
        "\u6709\u5b54\u7684\u88c5\u5907\u80fd\u901a\u8fc7\u9576\u5d4c\u5b9d\u77f3\u6765\u63d0\u9ad8\u5c5e\u6027.",
        "\u6280\u80fd\u7684\u5143\u7d20\u4f24\u5bb3\u6709\u56db\u79cd:\u706b\u7130,\u51b0\u51bb,\u96f7\u7535,\u6bd2\u6027.",
        "\u5982\u4f55\u62b5\u5fa1\u5143\u7d20\u4f24\u5bb3?\u5168\u9760\u5143\u7d20\u6297\u6027\u5566.",
        "\u6b66\u9b42\u662f\u4e2a\u597d\u540c\u5fd7!\u6bcf\u4ef6\u88c5\u5907\u90fd\u8be5\u6ce8\u5165\u6b66\u9b42!",
        "\u6b66\u5668\u9644\u9b54\u80fd\u63d0\u9ad8\u5143\u7d20\u4f24\u5bb3,\u8fd8\u9644\u8d60\u534e\u4e3d\u7279\u6548\u5594!",
        "\u9632\u5177\u9644\u9b54\u6709\u5f88\u591a\u79cd\u5462,\u6b22\u8fce\u60a8\u81ea\u7531\u5730\u9009\u62e9\u642d\u914d.",
        "\u591a\u4e2a\u4f4e\u7ea7\u5b9d\u77f3\u80fd\u5408\u6210\u4e3a\u9ad8\u7ea7\u5b9d\u77f3~",
        "\u6e38\u620f\u753b\u8d28\u9ed8\u8ba4\u8bbe\u4e3a\u4e2d\u753b\u8d28,\u5f88\u8282\u7701\u6d41\u91cf\u7684\u8bf4.",
        "\u5728\u4e2d\u753b\u8d28\u4e0b\u662f\u770b\u4e0d\u5230\u5176\u4ed6\u73a9\u5bb6\u7684\u65bd\u6cd5\u52a8\u4f5c\u7684~",
        "\u5982\u679c\u624b\u673a\u591f\u5f3a\u529b,\u53ef\u4ee5\u5f00\u542f\u9ad8\u753b\u8d28\u73a9\u6781\u81f4\u4f53\u9a8c!",
        "\u6bcf\u5929\u7684\u5e2e\u6d3e\u4efb\u52a1\u8bb0\u5f97\u8981\u505a\u5662!\u5229\u5e2e\u53c8\u5229\u5df1\u5462!",
        "\u5bf9\u4e86!\u5e2e\u8d21\u53ef\u7528\u6765\u5151\u6362\u7d2b\u8272\u88c5\u5907\u548c\u9644\u9b54\u5377\u8f74\u54df.",
        "\u7b49\u4e0d\u53ca\u60f3\u8981\u88c5\u5907\u7684\u8bdd,\u5c1d\u8bd5\u4e0e\u5176\u4ed6\u73a9\u5bb6\u505a\u4e70\u5356\u5427.",
        "\u6bcf\u4e2a\u5e2e\u6d3e\u53ea\u80fd\u8bbe\u7f6e\u4e00\u4e2a\u654c\u5bf9\u5e2e\u6d3e!",
        "\u8bf7\u8c28\u614e\u8bbe\u7f6e\u654c\u5bf9\u5e2e\u6d3e!\u56e0\u4e3a\u5200\u5149\u5251\u5f71\u53ef\u662f\u65e0\u60c5\u554a!",
        "\u9ad8\u7b49\u7ea7\u7684\u6b66\u5668\u9700\u8981\u7528\u526f\u672c\u7684\u6389\u843d\u7269\u53bb\u5151\u6362!",
        "\u575a\u6301\u5b8c\u6210\u8dd1\u73af\u4efb\u52a1!\u6700\u540e\u5c06\u4f1a\u83b7\u5f97\u795e\u79d8\u5927\u793c\u5305\u8036!",
        "\u4e00\u5b9a\u8bb0\u5f97\u5076\u5c14\u8981\u53bb\u627e\u5e08\u7236\u63d0\u5347\u6280\u80fd\u7684\u7b49\u7ea7!",
        "\u5728\u5546\u57ce\u91cc\u53ef\u4ee5\u4e70\u5230\u4ef7\u5ec9\u7269\u7f8e\u7684\u6f02\u4eae\u65f6\u88c5!\u563f\u563f~",
        "\u5237\u5750\u9a91\u5730\u56fe,\u6253\u5750\u9a91\u526f\u672c.\u613f\u5e78\u8fd0\u5973\u795e\u8d50\u4e88\u4f60\u5750\u9a91!",
        "\u6b66\u5668\u5f3a\u5316\u5230+5\u4ee5\u4e0a\u540e\u4f1a\u95ea\u95ea\u53d1\u5149!\u4f55\u5176\u62c9\u98ce\u5450!",
        "\u5750\u9a91\u7684\u5c5e\u6027\u4f1a\u52a0\u6210\u5230\u4eba\u7269\u8eab\u4e0a,\u8ba9\u60a8\u80fd\u5f81\u5584\u6218!",
        "\u6740\u622e\u6307\u6570\u592a\u9ad8\u7684\u8bdd,\u4f1a\u88ab\u9001\u8fdb\u9759\u5fc3\u9601\u4ee5\u9762\u58c1\u601d\u8fc7.",
        "\u5929\u5b50\u4f20\u7684\u826f\u5fc3\u5546\u57ce\u968f\u65f6\u6b22\u8fce\u9601\u4e0b\u5149\u4e34\u8d2d\u7269!"
    };
    /**
     * Written by advanceGameInit and advanceResourceLoad and drawn by drawTipText.
     */
    private String progressText = "";
    // -------- Input state --------
    private boolean enabled = true;

    // Menu button origin; buttons are stacked 86 pixels apart
    private int menuX = 31;   // left edge of button hit area
    private int menuY = 51;   // top edge of the first button

    /**
     * Created at step 2 of advanceLoadStep with this screen as its argument.
     */
    private TrapEquals loader;

    /**
     * Clears timeUp so checkTimeout measures a fresh 2000 ms from the given time.
     */
    private void startTimer(long time) {
        timeUp = false;
        startTime = time;
    }

    // Moves to the menu screen once any key has been pressed.
    public static void enterMenuIfReady() {
        if (GameView.consumeAnyKey()) {
            // Mode 4 is also the mode advanceLoadStep selects when loading finishes.
            GameView.setScreenMode(4);
        }
    }

    /**
     * Clears to black, then fills the whole screen with a flat colour and draws the prompt twice:
     * first 2 pixels lower in a darker colour as a shadow, then in the text colour, both centred
     * on the same x with anchor 17.
     */
    public static void drawPressAnyKey(CanvasPainter g) {

        clearScreen(g);
        g.setColor(5592405);
        g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        int x = GameView.screenWidth >> 1;
        // The text sits one tenth of the height above the bottom. Example: a height of 480 gives y
        // = 480 - 48 = 432, with the shadow at 434.
        int y = GameView.screenHeight - GameView.screenHeight / 10;
        int shadowX = (GameView.screenWidth >> 1) + 0;
        int shadowY = GameView.screenHeight - GameView.screenHeight / 10 + 2;
        g.setColor(16318371);
        g.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        // blinkTick values 0, 4, 8 skip the text and 1, 2, 3 draw it, which makes the prompt
        // blink.
        if (blinkTick % 4 != 0) {
            g.setColor(4128819);
            g.drawText("按任意键进入游戏", shadowX, shadowY, 17);
            g.setColor(16762740);
            g.drawText("按任意键进入游戏", x, y, 17);
        }
        blinkTick++;
    }

    /**
     * Resets the clip to the full screen before filling, so a clip left by earlier drawing cannot
     * restrict the black fill.
     */
    private static void clearScreen(CanvasPainter g) {
        int w = GameView.screenWidth;
        int h = GameView.screenHeight;
        g.setColor(0x000000);
        g.clipRect(0, 0, w, h);
        g.fillRect(0, 0, w, h);
    }

    /**
     * Loads both bar images on the first call only. It draws the background at the origin, then
     * clips to an 8-pixel-high rectangle at (141, 452) and draws the fill image there, so only the
     * left clipW pixels of the fill show.
     */
    private void drawLoadingBar(CanvasPainter g) {
        if (ImageAssets.loading == null) {
            ImageAssets.loading = ImageLoader.load("ui/UIBase/loading.png");
            ImageAssets.exp = ImageLoader.load("ui/UIBase/exp.png");
        }

        // Bar clip width grows in tenths of 518
        int clipW = 518 * barFrame / 10;

        g.drawAligned(ImageAssets.loading, 0, 0, 0);
        g.clipRect(141, 452, clipW, 8);

        g.drawAligned(ImageAssets.exp, 141, 452, 0);
        // Without this reset, the text drawn after the bar would be clipped to the bar rectangle.
        DialogHelper.resetClip(g);

        // Advance frame, wrapping after 9
        barFrame++;
        if (barFrame >= 10) {
            barFrame = 0;
        }
    }

    // -------- Menu input --------
    public static void handleMenuInput() {
        // Either key 17 or key 14 runs the stage of the selected item. Each branch returns, so at
        // most one key action is taken per call.
        if (GameView.consumeKey(17) || GameView.consumeKey(14)) {
            // menuIndex is the selected menu item. ImageAssets.menuStages must be at least as long
            // as labelTexts.
            runStage(ImageAssets.menuStages[menuIndex]);
            return;
        }
        // Key 18 is consumed and does nothing; its return also skips the up and down checks for
        // this call.
        if (GameView.consumeKey(18)) {
            return;
        }
        if (GameView.consumeKey(11)) { // up
            if (menuIndex > 0) {
                menuIndex--;
            } else {
                // Up from the first item wraps to the last. Example: with 4 labels, menuIndex goes
                // from 0 to 3.
                menuIndex = ImageAssets.labelTexts.length - 1;
            }
            return;
        }
        if (GameView.consumeKey(13)) { // down
            if (menuIndex < ImageAssets.labelTexts.length - 1) {
                menuIndex++;
            } else {
                menuIndex = 0;
            }
        }
    }

    /**
     * Stays true until getCount has created spareImage.
     */
    public static boolean isResourceMissing() {
        return ImageAssets.spareImage == null;
    }

    /**
     * Stage values come from ImageAssets.menuStages through handleMenuInput. Stages 1, 2, 3 and 5
     * load a UI layout with its own id and data file, stage 4 shows the exit dialog, and any other
     * value is ignored.
     */
    public static void runStage(int stage) {
        switch (stage) {
            case 0:
            {
                GameView.loadLoginInfo();
                // Slot 0 of the saved login info holds the user name and slot 6 the role id;
                // runStage and drawMenu read the role id from the same slot.
                String userName = GameView.getLoginInfo(0);
                String roleId = GameView.getLoginInfo(6);
                // "".equals returns false for null, so a null entry counts as present and leads to
                // the quick-register branch. If either value is empty, the client, platform,
                // version and device identifiers are used for automatic registration instead. Both
                // branches lock input after starting their thread.
                if ("".equals(roleId) || "".equals(userName)) {
                    LoginHandler.startAutoRegisterThread(
                            GameView.clientId,
                            GameView.platform,
                            "2.0.0.0",
                            GameView.deviceId);
                    GameView.lockInput();
                } else {
                    LoginHandler.startQuickRegisterThread(
                            userName,
                            GameView.getLoginInfo(1),
                            GameView.getLoginInfo(2),
                            GameView.getLoginInfo(7),
                            GameView.getLoginInfo(3),
                            GameView.getLoginInfo(4),
                            GameView.getLoginInfo(5),
                            roleId, "2.0.0.0");
                    GameView.lockInput();
                }
                break;
            }
            case 1:
            {
                LayoutLoader.getInstance().loadLayout("ui/dat/login.ui", 20, true, "ui/dat/login.dat");
                // Only the login layout also increments LoginHandler.pendingRequests.
                LoginHandler.pendingRequests++;
                break;
            }
            case 2:
            {
                LayoutLoader.getInstance().loadLayout("ui/dat/net.ui", 103, true, "ui/dat/net.dat");
                break;
            }
            case 3:
            {
                LayoutLoader.getInstance().loadLayout("ui/dat/about.ui", 209, true, "ui/dat/about.dat");
                break;
            }
            case 4:
            {
                GameView.showExitDialog();
                break;
            }
            case 5:
            {
                LayoutLoader.getInstance().loadLayout("ui/dat/dangLogin.ui", 220, true, "ui/dat/dangLogin.dat");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Creates spareImage on the first call and returns its count.
     */
    public static int getCount() {
        int n;
        try {
            if (ImageAssets.spareImage == null) {
                ImageAssets.spareImage = ImageLoader.createSpare();
            }
            n = ImageAssets.spareImage.count();
        } catch (Exception e) {
            n = ImageAssets.spareImage.count();
        }
        return n;
    }

    /**
     * Latches timeUp once 2000 ms have passed, and it stays true until the next startTimer call.
     * Example: with a start of 10000, a call at 11999 returns false and one at 12000 returns true.
     */
    private boolean checkTimeout() {
        if (System.currentTimeMillis() - startTime >= 2000) {
            timeUp = true;
        }
        return timeUp;
    }

    /**
     * Each call clears the screen and then acts on phase. Phase 0 records the time and loads the
     * logo, falling back to logo_1.png, but draws nothing that call. Phases 1 and 2 each show a
     * centred logo for at least 2 seconds. The call after phase 2 ends drops the image and
     * switches to screen mode 1.
     */
    public final void drawLogo(CanvasPainter g) {
        int screenW = GameView.screenWidth;
        int screenH = GameView.screenHeight;

        clearScreen(g);
        switch (phase) {
            case 0:
                startTimer(System.currentTimeMillis());
                phase = 1;
                logoImage = ImageLoader.load("logo_0.png");
                if (logoImage == null) {
                    logoImage = ImageLoader.load("logo_1.png");
                }
                break;

            case 1:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenW, screenH);
                if(logoImage != null){
                    g.drawAligned(logoImage, GameView.screenWidth >> 1, GameView.screenHeight >> 1, 3);
                }
                if (checkTimeout()) {
                    phase = 2;
                    startTimer(System.currentTimeMillis());
                    // If this load returns null, phase 2 shows only the black background.
                    logoImage = ImageLoader.load("logo_1.png");
                }
                break;

            case 2:
                g.setColor(0x000000);
                g.fillRect(0, 0, screenW, screenH);
                if(logoImage != null){
                    g.drawAligned(logoImage, GameView.screenWidth >> 1, GameView.screenHeight >> 1, 3);
                }
                if (checkTimeout()) {
                    phase = -1;
                }
                break;

            default:
                logoImage = null;
                GameView.setScreenMode(1);
                break;
        }
    }

    /**
     * Each call runs one case and moves loadStep to the next case value. Steps that only change
     * loadStep still take a call, so going from 0 to the final switch takes 12 calls (steps 0, 1,
     * 2, 20, 30, 50, 60, 70, 80, 90, 99, 100).
     */
    public final void advanceLoadStep() {
        switch (loadStep) {
            case 0:
            {
                statusText = "载入常驻动画数据";
                loadStep = 1;
                break;
            }
            case 1:
            {
                statusText = "载入常驻动画数据";
                loadStep = 2;
                break;
            }
            case 2:
                // Net, login, quality and key settings are loaded here, before any effect data.
                loader = new TrapEquals(this);
                GameView.loadNetInfo();
                GameView.loadLoginInfo();
                GameView.loadQuality();
                GameView.loadKeyInfo();
                loadStep = 20;
                break;
            case 20:
            {
                loadStep = 30;
                break;
            }
            case 30:
                // Effects 0 to 3 are spread over two calls, two per call.
                EffectLoader.loadEffect(0);
                EffectLoader.loadEffect(1);
                loadStep = 50;
                break;
            case 50:
                EffectLoader.loadEffect(2);
                EffectLoader.loadEffect(3);
                loadStep = 60;
                break;
            case 60:
            {
                statusText = "载入特效数据";
                EffectLoader.loadCommonEffects();
                loadStep = 70;
                break;
            }
            case 70:
            {
                loadStep = 80;
                break;
            }
            case 80:
            {
                EffectLoader.loadEffectImages();
                loadStep = 90;
                break;
            }
            case 90:
            {
                statusText = "载入菜单UI数据";
                ImageAssets.loadAll();
                loadStep = 99;
                break;
            }
            case 99:
            {
                loadStep = 100;
                break;
            }
            case 100:
            {
                // loadStep is reset before the mode change so the next sequence starts at step 0,
                // and clearKeys drops any keys pressed during loading.
                loadStep = 0;
                GameView.clearKeys();
                GameView.setScreenMode(4);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clears the screen, draws the loading bar, the heading and the cached tip, and then the
     * status text with animated dots near the bottom.
     */
    public final void drawTip(CanvasPainter g) {
        clearScreen(g);
        // '-' binds tighter than '>>', so this is (screenWidth - textWidth) / 2, which centres the
        // text. Example: a width of 640 and text 200 wide give x = 220.
        int textX = GameView.screenWidth - GameView.textStyle.stringWidth(statusText + loadingDots[loadStep % 3]) >> 1;
        drawLoadingBar(g);
        g.setColor(1009802);
        g.drawText("银瓶儿的温馨小贴士:", 60, 67, 20);
        if (tipImage != null) {
            g.drawAligned(tipImage, 60, 100, 20);
        } else {
            // When no tip is cached, one is picked now and first appears on the next call.
            getInstance().pickRandomTip();
        }
        g.setColor(6509639);
        g.drawText(statusText + loadingDots[loadStep % 3], textX, 422, 20);
    }

    /**
     * The margin scales 60 design pixels to the screen width. Example: if screenWidth equals
     * Constants.designWidth at 640, the margin is 60 and the tip is wrapped to 580 pixels, then
     * drawn from x 60.
     */
    public final void pickRandomTip() {
        int index = DialogHelper.randomInt(tips.length);
        int margin = (GameView.screenWidth * 60) / Constants.designWidth;
        String tip = tips[index];
        TextLayout.getInstance().load(tip);
        tipImage = TextLayout.getInstance().render(GameView.screenWidth - margin);
    }

    /**
     * Same layout as drawTip but shows progressText and never picks a tip, so the tip area stays
     * empty while tipImage is null; clearTipImage makes drawTip pick a fresh one.
     */
    public final void drawTipText(CanvasPainter g) {
        clearScreen(g);
        int textX = GameView.screenWidth - GameView.textStyle.stringWidth(progressText + loadingDots[loadStep % 3]) >> 1;
        drawLoadingBar(g);
        g.setColor(1009802);
        g.drawText("银瓶儿的温馨小贴士:", 60, 67, 20);
        if (tipImage != null) {
            g.drawAligned(tipImage, 60, 100, 20);
        }
        g.setColor(6509639);
        g.drawText(progressText + loadingDots[loadStep % 3], textX, 422, 20);
    }

    // Clears the cached tip image.
    public final void clearTipImage() {
        tipImage = null;
    }

    /**
     * Draws only a black screen until ImageAssets.menuImage is loaded. Buttons are placed 86
     * pixels apart from (menuX, menuY), the selected one using the focus image, and the version
     * label is drawn at the top right of the screen.
     */
    public final void drawMenu(CanvasPainter g) {
        clearScreen(g);
        if (ImageAssets.menuImage != null) {
            g.drawAligned(ImageAssets.menuImage, 0, 0, 20);

            String roleId = GameView.getLoginInfo(6);

            int i;
            for (i = 0; i < ImageAssets.labelTexts.length; i++) {

                int textX = 100 - GameView.textStyle.stringWidth(ImageAssets.labelTexts[i]) >> 1;
                int textY = ((35 - (GameView.lineHeight)) >> 1);
                if (i == menuIndex) {
                    g.drawAligned(ImageAssets.focusButton, menuX, menuY + i * 86, 0);
                } else {
                    g.drawAligned(ImageAssets.smallButton, menuX, menuY + i * 86, 0);
                }
                // When a role id is stored, the first item shows fixed text instead of its label,
                // matching the quick-register branch of runStage stage 0.
                if ((i == 0) && !"".equals(roleId)) {
                    g.setColor(15381114);
                    g.drawText("快速进入", textX + menuX, textY + menuY + i * 86, 0);
                } else {
                    g.setColor(15381114);
                    g.drawText(ImageAssets.labelTexts[i], textX + menuX, textY + menuY + i * 86, 0);
                }
            }
            DialogHelper.drawLabel(g, "2.0.0.0", GameView.screenWidth, 0, 0xFFFFFF, 24);
        }
    }

    /**
     * Clears keys on every call, so input made during this loading is dropped. Steps 30, 45 and 80
     * wait until IdRegistry.removeId returns true and otherwise repeat on the next call. loadStep
     * stays at 100 once reached, so any later call runs case 100 again.
     */
    public final void advanceGameInit() {
        GameView.clearKeys();
        switch (loadStep) {
            case 0:
            {
                int quality = GameView.getQuality();
                // Quality 3 or higher is sent as level 1. Lower values are sent unchanged, so 0
                // gives 0 and 2 gives 2.
                int level = ((quality >= 3) ? 1 : quality);
                HudController.setQuality(level);
                // Sends the chosen level as a short with command 327681, then releases the menu
                // image and resets objects, HUD entries, tab entries and chat before loading
                // starts.
                Packet qualityPacket = new Packet((byte) 0);
                qualityPacket.writeShort(level);
                SocketClient.getInstance().sendCommand(327681, qualityPacket);
                progressText = "初始化数据";
                ImageAssets.releaseMenuImage();
                ObjectManager.clearAndForgetPlayer();
                HudController.entryCount = 0;
                TabDataHandler.getInstance();
                TabDataHandler.clearEntries();
                ChatPanel.reset();
                loadStep = 1;
                break;
            }
            case 1:
            {
                loadStep = 2;
                break;
            }
            case 2:
            {
                loadStep = 4;
                break;
            }
            case 4:
                // Runs only if saved chat flags exist. Each channel flag becomes 0 when its bit is
                // clear in the saved mask and 1 when it is set, and the whole mask is then sent
                // with command 524291.
                int[] chatMask = DialogHelper.loadIntArray(DataIds.chatFlagsKey, 1);
                if (chatMask != null) {
                    Packet flagPacket = new Packet((byte) 0);
                    int flagCount = LayoutLoader.getInstance().chatFlags.length;
                    for (int i = 0; i < flagCount; ++i) {
                        // Bit of this channel that is not set in the saved mask
                        int missingBit = (1 << NoviceScreen.channelBit(i) | chatMask[0]) ^ chatMask[0];
                        if (missingBit > 0) {
                            LayoutLoader.getInstance().chatFlags[i] = 0;
                        } else if (missingBit == 0) {
                            LayoutLoader.getInstance().chatFlags[i] = 1;
                        }
                    }
                    flagPacket.writeInt(chatMask[0]);
                    SocketClient.getInstance().sendCommand(524291, flagPacket);
                }
                // The saved array must hold at least refuseFlags.length bytes. Each byte is copied
                // into the flags and written to the packet in the same order, and the packet is
                // sent with command 327704.
                byte[] refuseData = DialogHelper.loadBytes(DataIds.refuseFlagsKey);
                if (refuseData != null) {
                    Packet refusePacket = new Packet((byte) 0);
                    int refuseCount = LayoutLoader.getInstance().refuseFlags.length;
                    for (int i = 0; i < refuseCount; ++i) {
                        LayoutLoader.getInstance().refuseFlags[i] = refuseData[i];
                        refusePacket.writeByte(refuseData[i]);
                    }
                    SocketClient.getInstance().sendCommand(327704, refusePacket);
                }
                loadStep = 15;
                break;
            case 15:
            {
                progressText = "载入游戏中特效";
                EffectLoader.loadGameEffects();
                EffectLoader.loadGameEffectImages();
                loadStep = 20;
                break;
            }
            case 20:
            {
                EffectLoader.loadSceneEffects();
                progressText = "初始化地图数据";
                loadStep = 30;
                break;
            }
            case 30:
                // The map header, tiles and objects load in that order, and only after the id has
                // been removed.
                if (IdRegistry.getInstance().removeId(16973825)) {
                    MapUtil.loadMapHeader();
                    MapUtil.loadMapTiles();
                    MapUtil.loadMapObjects();
                    loadStep = 45;
                }
                break;
            case 45:
            {
                if (IdRegistry.getInstance().removeId(16973833)) {
                    progressText = "载入怪物和NPC动画数据";
                    loadStep = 50;
                }
                break;
            }
            case 50:
            {
                loadStep = 55;
                break;
            }
            case 55:
            {
                // This request is sent before step 80 waits for id 16973830.
                SocketClient.getInstance().sendCommand(327682);
                loadStep = 80;
                break;
            }
            case 80:
                progressText = "初始化其他玩家与NPC";
                if (IdRegistry.getInstance().removeId(16973830)) {
                    loadStep = 85;
                }
                break;
            case 85:
            {
                progressText = "进入游戏";
                loadStep = 91;
                break;
            }
            case 91:
            {
                // Cases 91 to 95 have no break, so one call that starts at 91 falls straight
                // through to case 100 and runs it.
                loadStep = 92;
            }
            case 92:
            {
                loadStep = 93;
            }
            case 93:
            {
                loadStep = 94;
            }
            case 94:
            {
                loadStep = 95;
            }
            case 95:
            {
                loadStep = 100;
            }
            case 100:
            {
                // After command 196612 and a garbage collection, the saved user name and password
                // (slots 0 and 1) are written as two strings in that order and sent with command
                // 131085. Then game mode 3 is set and input is disabled.
                SocketClient.getInstance().sendCommand(196612);
                System.gc();
                Packet packet = new Packet((byte) 0);
                String username = GameView.getLoginInfo(0);
                String password = GameView.getLoginInfo(1);
                packet.writeString(username);
                packet.writeString(password);
                SocketClient.getInstance().sendCommand(131085, packet);
                GameFlow.setMode(3);
                GameView.setInputDisabled(true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Same waiting pattern as advanceGameInit, but it resets the map before loading it, restores
     * no quality or flags and sends no credentials. Cases 91 to 94 fall through to 95, which
     * breaks, so case 100 runs on the next call.
     */
    public final void advanceResourceLoad() {
        GameView.clearKeys();
        switch (loadStep) {
            case 0:
            {
                progressText = "初始化数据";
                loadStep = 1;
                break;
            }
            case 1:
            {
                progressText = "初始化地图数据";
                loadStep = 10;
                break;
            }
            case 10:
                if (IdRegistry.getInstance().removeId(16973825)) {
                    System.out.println("初始化地图数据");
                    MapUtil.resetMap();
                    MapUtil.loadMapHeader();
                    MapUtil.loadMapTiles();
                    MapUtil.loadMapObjects();
                    loadStep = 30;
                }
                break;
            case 30:
            {
                if (IdRegistry.getInstance().removeId(16973833)) {
                    progressText = "载入怪物和NPC动画数据";
                    loadStep = 55;
                }
                break;
            }
            case 55:
            {
                loadStep = 80;
                break;
            }
            case 80:
            {
                // Sent at step 80, after which step 85 waits for id 16973830.
                SocketClient.getInstance().sendCommand(327682);
                loadStep = 85;
                break;
            }
            case 85:
                progressText = "初始化其他玩家与NPC";
                if (IdRegistry.getInstance().removeId(16973830)) {
                    loadStep = 90;
                }
                break;
            case 90:
            {
                progressText = "进入游戏";
                loadStep = 91;
                break;
            }
            case 91:
            {
                loadStep = 92;
            }
            case 92:
            {
                loadStep = 93;
            }
            case 93:
            {
                loadStep = 94;
            }
            case 94:
            {
                loadStep = 95;
            }
            case 95:
            {
                loadStep = 100;
                break;
            }
            case 100:
            {
                // The final step sends command 196612, runs a garbage collection and switches to
                // game mode 3; loadStep stays at 100.
                SocketClient.getInstance().sendCommand(196612);
                System.gc();
                GameFlow.setMode(3);
                break;
            }
            default:
                break;
        }
    }

}
