/*
 * A static pool of UI image fields, filled by loadAll. loadAll loads each image by path through
 * ImageLoader, fills the numbered arrays in loops bounded by their lengths, and replaces itemIcons
 * with an array read from a package file. It also sets EffectLoader.packPath as a side effect.
 * menuImage is handled on its own by loadMenuImage and releaseMenuImage, and the minimap pair by
 * loadMinimap. Each field stays null until the loader that assigns it has run, so readers depend
 * on that call order.
 */
package com.galmelix.view.menu;

import com.galmelix.dispatch.EffectLoader;
import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.Image;
import com.galmelix.markup.ImageLoader;

/**
 * A pool of loaded images
 * @see #loadAll
 */
public final class ImageAssets {
    /**
     * loadingImage and loadingBoard are the first images loadAll assigns.
     */
    public static Image loadingImage;
    public static Image loadingBoard;
    /**
     * The five screen images come from the screen_*.png files in loadAll.
     */
    public static Image attackScreen;
    public static Image collectionScreen;
    public static Image focusScreen;
    public static Image chatScreen;
    public static Image talkScreen;
    /**
     * The length of 4 sets the loop bound in loadAll, which loads tdmx_0.png to tdmx_3.png.
     * Changing the size changes which files are requested.
     */
    public static Image[] tdmxIcons = new Image[4];
    public static Image bar;
    public static Image title;
    public static Image panel1;
    public static Image password;
    public static Image account;
    public static Image savePassword;
    public static Image largeButton1;
    public static Image panel2;
    public static Image selectButton;
    public static Image selectedButton;
    public static Image decorationFrame1;
    public static Image panel2Horizontal;
    public static Image focusButton;
    public static Image focusButtonLarge;
    public static Image playerInfo;
    public static Image enemyInfo;
    public static Image teamInfo;
    public static Image gameMap;
    /**
     * minimap is assigned only by loadMinimap, not by loadAll, so it stays null until that is
     * called.
     */
    public static Image minimap;
    private static Image minimapName;
    public static Image exp;
    public static Image joystick;
    public static Image joystickBoard;
    public static Image loading;
    public static Image title2;
    public static Image panel3;
    public static Image grid;
    private static Image gridFeng;
    private static Image scrollTop;
    private static Image scrollBottom;
    public static Image gridLabel;
    public static Image gridLabelFocus;
    public static Image smallButton;
    public static Image panel3Vertical;
    public static Image panel3Horizontal;
    public static Image panel3Corner;
    public static Image radio5;
    private static Image scroll;
    public static Image scrollUp;
    public static Image scrollDown;
    public static Image chatLabel;
    private static Image pattern2;
    public static Image pattern1;
    public static Image newMail1;
    public static Image newMail2;
    public static Image arrowGreen;
    public static Image xpBarFocus;
    /**
     * The length of 3 bounds the loop that loads quality_0.png to quality_2.png.
     */
    public static Image[] qualityIcons = new Image[3];
    public static Image banner;
    /**
     * This 200-slot array only sets how many file names loadAll builds. loadAll then replaces the
     * reference with the array returned from the package. EmotePicker reads slots 113 to 130.
     */
    public static Image[] itemIcons = new Image[200];
    
    /**
     * Five labels, in the same order as the five values of menuStages.
     */
    public static final String[] labelTexts = {
            "快速进入",
            "登陆游戏",
            "网络设置",
            "关于",
            "退出游戏"};
    /**
     * Holds 0 to 4, one value per entry in labelTexts.
     */
    public static final int[] menuStages = {0, 1, 2, 3, 4};

    private static Image[] slotImages = new Image[5];
    public static Image number0Image;
    public static Image arrowBlueFocus;
    public static Image arrowBlue;
    public static Image arrow;
    public static Image arrowFocus;
    private static Image radioButton1;
    private static Image radioButton2;
    private static Image buttonText;
    public static Image dirIcon;
    public static Image sureButton;

    /**
     * The bar images (xp, hp, mp, team hp, big bar) are all loaded in loadAll.
     */
    public static Image xpBar;
    public static Image waitingIcon;
    public static Image upgradeIcon;
    private static Image playerHeadBoard;
    private static Image focusHeadBoard;
    private static Image focusAngle;
    private static Image barBoard;
    public static Image hpBar;
    public static Image mpBar;
    public static Image teamBarBoard;
    public static Image teamHpBar;
    public static Image bigBar;
    public static Image peaceIcon;
    public static Image battlefieldIcon;
    public static Image wildernessIcon;
    private static Image mapBoard;
    public static Image autoFightIcon;
    public static Image autoFightScreen;
    public static Image handIcon;
    public static Image autoMoveIcon;
    public static Image tapIcon;
    private static Image fastIntoIcon;
    /**
     * focusTipIcons is filled by a loop over its length. pointerTipIcons and gameTipsIcons are
     * filled at fixed indices 0 to 2, so enlarging either of those two would leave the extra slots
     * null.
     */
    public static Image[] focusTipIcons = new Image[3];
    public static Image[] pointerTipIcons = new Image[3];
    public static Image[] gameTipsIcons = new Image[3];
    private static Image bar5800Board;
    private static Image title5800Board;
    public static Image mapTipQ0;
    public static Image mapTipQ1;
    public static Image mapTipQ2;
    public static Image mapTipE0;
    public static Image mapTipE1;
    public static Image mapTipE2;
    private static Image titlePattern;
    public static Image expFrame;
    public static Image gameBar;
    /**
     * Null until loadMenuImage runs, and set back to null by releaseMenuImage. It is not touched
     * by loadAll.
     */
    public static Image menuImage;
    public static Image spareImage;
    private static Image pattern3;
    public static Image buttonBoard;
    /**
     * Assigns every field it names, one load per path, in a fixed order. It does not check
     * results, so a field holds whatever ImageLoader.load returns for its path.
     */
    public static void loadAll() {
        // The loading-screen images are loaded first.
        ImageAssets.loadingImage = ImageLoader.load("ui/UIBase/gameLoading.png");
        
        ImageAssets.loadingBoard = ImageLoader.load("ui/UIBase/gameLoadingBoard.png");
        
        // This is not an image: it points EffectLoader.packPath at the pack file, so code that
        // reads that field sees this path only after loadAll has run.
        EffectLoader.packPath = "ui/dat/myPack.ui";
        
        ImageAssets.autoFightIcon = ImageLoader.load("ui/UIBase/guaji.png");
        
        ImageAssets.buttonBoard = ImageLoader.load("ui/UIBase/UB_ButtonBoard.png");
        
        ImageAssets.focusAngle = ImageLoader.load("ui/UIBase/UB_FocusAngle.png");
        
        ImageAssets.titlePattern = ImageLoader.load("ui/UIBase/UB_TitlePattern.png");
        
        ImageAssets.pattern1 = ImageLoader.load("ui/UIBase/UB_Pattern_1.png");
        
        ImageAssets.pattern2 = ImageLoader.load("ui/UIBase/UB_Pattern_2.png");
        
        ImageAssets.pattern3 = ImageLoader.load("ui/UIBase/UB_Pattern_3.png");
        
        ImageAssets.banner = ImageLoader.load("ui/UIBase/UB_Bantou.png");
        
        ImageAssets.number0Image = ImageLoader.load("ui/UIBase/number_0.png");
        
        ImageAssets.arrowBlueFocus = ImageLoader.load("ui/UIBase/arrowBlueFocus.png");
        
        ImageAssets.arrowBlue = ImageLoader.load("ui/UIBase/arrowBlue.png");
        
        ImageAssets.arrowFocus = ImageLoader.load("ui/UIBase/arrowFocus.png");
        
        ImageAssets.arrow = ImageLoader.load("ui/UIBase/arrow.png");
        
        ImageAssets.peaceIcon = ImageLoader.load("ui/UIBase/heping.png");
        
        ImageAssets.battlefieldIcon = ImageLoader.load("ui/UIBase/zhanchang.png");
        
        ImageAssets.wildernessIcon = ImageLoader.load("ui/UIBase/yewai.png");
        
        ImageAssets.buttonText = ImageLoader.load("ui/UIBase/buttonText.png");
        
        ImageAssets.radioButton1 = ImageLoader.load("ui/UIBase/radioButton1.png");
        
        ImageAssets.radioButton2 = ImageLoader.load("ui/UIBase/radioButton2.png");
        
        ImageAssets.upgradeIcon = ImageLoader.load("ui/UIBase/Upgrade.png");
        
        ImageAssets.waitingIcon = ImageLoader.load("ui/UIBase/waiting.png");
        
        ImageAssets.expFrame = ImageLoader.load("ui/UIBase/UB_ExpFrame.png");
        
        ImageAssets.gameBar = ImageLoader.load("ui/UIBase/UB_GameBar.png");
        
        // These are fixed indices on a 3-slot array; index 3 or higher would throw
        // ArrayIndexOutOfBoundsException.
        ImageAssets.gameTipsIcons[0] = ImageLoader.load("ui/UIBase/gameTips_0.png");
        
        ImageAssets.gameTipsIcons[1] = ImageLoader.load("ui/UIBase/gameTips_1.png");
        
        ImageAssets.gameTipsIcons[2] = ImageLoader.load("ui/UIBase/gameTips_2.png");
        
        // The six map tips are separate fields rather than an array, each with its own path.
        ImageAssets.mapTipQ0 = ImageLoader.load("ui/UIBase/mapTipQ_0.png");
        
        ImageAssets.mapTipQ1 = ImageLoader.load("ui/UIBase/mapTipQ_1.png");
        
        ImageAssets.mapTipQ2 = ImageLoader.load("ui/UIBase/mapTipQ_2.png");
        
        ImageAssets.mapTipE0 = ImageLoader.load("ui/UIBase/mapTipE_0.png");
        
        ImageAssets.mapTipE1 = ImageLoader.load("ui/UIBase/mapTipE_1.png");
        
        ImageAssets.mapTipE2 = ImageLoader.load("ui/UIBase/mapTipE_2.png");
        
        ImageAssets.playerHeadBoard = ImageLoader.load("ui/UIBase/playerHeadBoard.png");
        
        ImageAssets.focusHeadBoard = ImageLoader.load("ui/UIBase/focusHeadBoard.png");
        
        ImageAssets.barBoard = ImageLoader.load("ui/UIBase/barBoard.png");
        
        ImageAssets.hpBar = ImageLoader.load("ui/UIBase/barHP.png");
        
        ImageAssets.mpBar = ImageLoader.load("ui/UIBase/barMP.png");
        
        ImageAssets.xpBar = ImageLoader.load("ui/UIBase/barXP.png");
        
        ImageAssets.teamHpBar = ImageLoader.load("ui/UIBase/teamHp.png");
        
        ImageAssets.teamBarBoard = ImageLoader.load("ui/UIBase/teamBarBoard.png");
        
        ImageAssets.dirIcon = ImageLoader.load("ui/UIBase/dir.png");
        
        ImageAssets.sureButton = ImageLoader.load("ui/UIBase/sure.png");
        
        ImageAssets.fastIntoIcon = ImageLoader.load("ui/UIBase/fastinto.png");
        
        ImageAssets.bigBar = ImageLoader.load("ui/UIBase/bigBar.png");
        
        ImageAssets.mapBoard = ImageLoader.load("ui/UIBase/mapBoard.png");
        
        ImageAssets.bar5800Board = ImageLoader.load("ui/UIBase/5800BarBoard.png");
        
        ImageAssets.title5800Board = ImageLoader.load("ui/UIBase/5800TitleBoard.png");
        
        ImageAssets.collectionScreen = ImageLoader.load("ui/UIBase/screen_collection.png");
        
        ImageAssets.chatScreen = ImageLoader.load("ui/UIBase/screen_chat.png");
        
        ImageAssets.focusScreen = ImageLoader.load("ui/UIBase/screen_focus.png");
        
        ImageAssets.attackScreen = ImageLoader.load("ui/UIBase/screen_attack.png");
        
        ImageAssets.talkScreen = ImageLoader.load("ui/UIBase/screen_talk.png");
        
        // The bound comes from the array, so with 4 slots the names are tdmx_0.png to tdmx_3.png.
        for (int i = 0; i < ImageAssets.tdmxIcons.length; i++) {
            ImageAssets.tdmxIcons[i] = ImageLoader.load("ui/UIBase/tdmx_" + i + ".png");
        }
        
        // Fixed indices 0 to 2 match the 3-slot pointerTipIcons array.
        ImageAssets.pointerTipIcons[0] = ImageLoader.load("ui/UIBase/pointerTip_0.png");
        
        ImageAssets.pointerTipIcons[1] = ImageLoader.load("ui/UIBase/pointerTip_1.png");
        
        ImageAssets.pointerTipIcons[2] = ImageLoader.load("ui/UIBase/pointerTip_2.png");
        
        ImageAssets.autoMoveIcon = ImageLoader.load("ui/UIBase/autoMove.png");
        
        ImageAssets.handIcon = ImageLoader.load("ui/UIBase/hand.png");
        
        ImageAssets.arrowGreen = ImageLoader.load("ui/UIBase/arrowGreen.png");
        
        ImageAssets.tapIcon = ImageLoader.load("ui/UIBase/dianwo.png");
        
        // Loop-filled like tdmxIcons, giving focusTip_0.png to focusTip_2.png for the 3-slot
        // array.
        for (int i = 0; i < ImageAssets.focusTipIcons.length; i++) {
            ImageAssets.focusTipIcons[i] = ImageLoader.load("ui/UIBase/focusTip_" + i + ".png");
        }
        
        // The same pattern gives quality_0.png to quality_2.png.
        for (int i = 0; i < ImageAssets.qualityIcons.length; i++) {
            ImageAssets.qualityIcons[i] = ImageLoader.load("ui/UIBase/quality_" + i + ".png");
        }
        
        ImageAssets.smallButton = ImageLoader.load("ui/UIBase/smallButton.png");
        
        ImageAssets.panel1 = ImageLoader.load("ui/UIBase/panel_1.png");
        
        ImageAssets.bar = ImageLoader.load("ui/UIBase/bar.png");
        
        ImageAssets.title = ImageLoader.load("ui/UIBase/title.png");
        
        ImageAssets.savePassword = ImageLoader.load("ui/UIBase/baocunmima.png");
        
        ImageAssets.account = ImageLoader.load("ui/UIBase/zhanghao.png");
        
        ImageAssets.password = ImageLoader.load("ui/UIBase/mima.png");
        
        ImageAssets.largeButton1 = ImageLoader.load("ui/UIBase/largeButton_1.png");
        
        ImageAssets.selectButton = ImageLoader.load("ui/UIBase/selectButton.png");
        
        ImageAssets.selectedButton = ImageLoader.load("ui/UIBase/selectedButton.png");
        
        ImageAssets.decorationFrame1 = ImageLoader.load("ui/UIBase/huabian_1.png");
       
        ImageAssets.panel2 = ImageLoader.load("ui/UIBase/panel_2.png");
        
        ImageAssets.panel2Horizontal = ImageLoader.load("ui/UIBase/panel_2_heng.png");
        
        ImageAssets.focusButton = ImageLoader.load("ui/UIBase/focusButton.png");
        
        ImageAssets.focusButtonLarge = ImageLoader.load("ui/UIBase/focusButton_large.png");
        
        ImageAssets.playerInfo = ImageLoader.load("ui/UIBase/playerInfo.png");
        
        ImageAssets.enemyInfo = ImageLoader.load("ui/UIBase/enemyInfo.png");
        
        ImageAssets.teamInfo = ImageLoader.load("ui/UIBase/teamInfo.png");
        
        ImageAssets.exp = ImageLoader.load("ui/UIBase/exp.png");
        
        ImageAssets.gameMap = ImageLoader.load("ui/UIBase/gameMap.png");
        
        ImageAssets.loading = ImageLoader.load("ui/UIBase/loading.png");
       
        ImageAssets.panel3 = ImageLoader.load("ui/UIBase/panel_3.png");
        
        ImageAssets.title2 = ImageLoader.load("ui/UIBase/title_2.png");
        
        ImageAssets.grid = ImageLoader.load("ui/UIBase/grid.png");
        
        ImageAssets.gridFeng = ImageLoader.load("ui/UIBase/grid_feng.png");
        
        ImageAssets.gridLabel = ImageLoader.load("ui/UIBase/grid_label.png");
        
        ImageAssets.gridLabelFocus = ImageLoader.load("ui/UIBase/grid_label_focus.png");
        
        ImageAssets.panel3Vertical = ImageLoader.load("ui/UIBase/panel_3_shu.png");
        
        ImageAssets.panel3Horizontal = ImageLoader.load("ui/UIBase/panel_3_heng.png");
        
        ImageAssets.panel3Corner = ImageLoader.load("ui/UIBase/panel_3_jiao.png");
        
        ImageAssets.autoFightScreen = ImageLoader.load("ui/UIBase/screen_guaji.png");
        
        ImageAssets.radio5 = ImageLoader.load("ui/UIBase/radio_5.png");
        
        ImageAssets.chatLabel = ImageLoader.load("ui/UIBase/chat_label.png");
        
        ImageAssets.newMail1 = ImageLoader.load("ui/UIBase/newMail_1.png");
        
        ImageAssets.newMail2 = ImageLoader.load("ui/UIBase/newMail_2.png");
        
        ImageAssets.scroll = ImageLoader.load("ui/UIBase/scroll.png");
        
        ImageAssets.scrollUp = ImageLoader.load("ui/UIBase/scroll_up.png");
        
        ImageAssets.scrollDown = ImageLoader.load("ui/UIBase/scroll_down.png");
        
        ImageAssets.scrollTop = ImageLoader.load("ui/UIBase/scroll_shangbian.png");
        
        ImageAssets.scrollBottom = ImageLoader.load("ui/UIBase/scroll_xiabian.png");
        
        ImageAssets.xpBarFocus = ImageLoader.load("ui/UIBase/XPBar_focus.png");
        
        // Names are built from itemIcons.length, so the name at index i is i + ".png", e.g.
        // "113.png" at 113. If loadAll runs again, the length is taken from whatever array
        // loadImages returned last time.
        final String[] itemFiles = new String[ImageAssets.itemIcons.length];
        for (int i = 0; i < ImageAssets.itemIcons.length; i++) {
            itemFiles[i] = i + ".png";
        }
        
        // From here on, itemIcons is the array returned by DialogHelper.loadImages, and no longer
        // the 200-slot array created when the class was initialised.
        ImageAssets.itemIcons = DialogHelper.loadImages("ui/itemIcon.pkg", itemFiles);
        
        // The joystick images are the last ones loadAll assigns.
        ImageAssets.joystickBoard = ImageLoader.load("ui/UIBase/joystickBoard.png");
        
        ImageAssets.joystick = ImageLoader.load("ui/UIBase/joystick.png");
    }
    
    /**
     * Loads the menu image if it is not loaded yet.
     */
    public static void loadMenuImage() {
        // The null check loads the image at most once. After releaseMenuImage, the next call loads
        // it again.
        if (ImageAssets.menuImage == null) {
            ImageAssets.menuImage = ImageLoader.load("ui/UIBase/menu.png");
        }
    }
    
    /**
     * Releases the menu image.
     */
    public static void releaseMenuImage() {
        // Only this reference is cleared; the image can be collected only if nothing else still
        // refers to it.
        ImageAssets.menuImage = null;
    }
    /**
     * Load in minimap images.
     */
    public static void loadMinimap() {
        // Unlike loadMenuImage, there is no null check, so each call loads both images again.
        ImageAssets.minimap = ImageLoader.load("ui/UIBase/mm.png");
        
        ImageAssets.minimapName = ImageLoader.load("ui/UIBase/mmName.png");
    }
}
