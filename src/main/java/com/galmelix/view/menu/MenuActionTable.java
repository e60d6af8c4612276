/*
 * Holds the menu tables as pairs of static arrays: a label array with the text of each entry and a
 * code array whose value at the same index is the integer action code for that entry. Some tables
 * also have a boolean array of the same length. The class has no methods, so callers pick a table,
 * show its labels and read the code at the chosen index. Many codes repeat across tables, so one
 * action, such as viewing, can appear in several menus under one code. Fields without final can be
 * swapped for other arrays at runtime, and the elements of final arrays can still be changed.
 */
package com.galmelix.view.menu;

/**
 * 作用:菜单事件监听表
 */
public final class MenuActionTable {
	
	/**
	 * Index 0 ("放上去") maps to 655379 and index 1 ("查看") to 655400. The same 655400 is the view
	 * code in takeDownCodes and viewOnlyCodes, so all three menus share one view action.
	 */
	public static String[] putUpLabels={"放上去","查看"};
	public static int[] putUpCodes={655379,655400};
	
	public static String[] takeDownLabels={"拿下来","查看"};
	public static int[] takeDownCodes={655380,655400};
	
	public static String[] viewOnlyLabels={"查看"};
	public static int[] viewOnlyCodes={655400};
	
	public static String[] putInLabels={"放进去","查看"};
	public static int[] putInCodes={851971,851973};
	
	public static String[] takeOutLabels={"取出来","查看"};
	public static int[] takeOutCodes={851970,851973};
	
	/**
	 * This table has three entries, where most others here have two; "卖白装" at index 2 maps to
	 * 786439, and "查看" shares 786437 with buyCodes.
	 */
	public static String[] sellLabels={"卖出","查看","卖白装"};
	public static int[] sellCodes={786435,786437,786439};
	
	public static String[] buyLabels={"买入","查看"};
	public static int[] buyCodes={786434,786437};
	
	/**
	 * 1048593 and 1048595 are also used by bagWeaponCodes for the same two labels ("注入武魂", "附魔"),
	 * while 393229 is the view code shared with many bag and equipment tables.
	 */
	public static String[] wornEquipLabels={"拿下","查看","注入武魂","附魔"};
	public static int[] wornEquipCodes={393225,393229,1048593,1048595};
	
		public static String[] takeOffRejuvenateLabels={"拿下","查看","还童"};
		public static int[] takeOffRejuvenateCodes={393225,393229,393244};

		/**
		 * The last three codes, 393239, 393220 and 393222 for 整理, 移动 and 丢弃, recur at the same
		 * labels in bagWeaponCodes and bagItemCodes, although at different indices because the
		 * arrays differ in length.
		 */
		public static String[] bagRejuvenateLabels={"装备","查看","还童","整理","移动","丢弃"};
		public static int[] bagRejuvenateCodes={393224,393229,393244,393239,393220,393222};

		public static String[] bagEquipLabels={"装备","查看","整理","移动","丢弃"};
		/**
		 * Only index 0 holds a code that is not negative; the four other labels map to -1.
		 */
		public static int[] bagEquipCodes={1966086,-1,-1,-1,-1};

	/**
	 * Five flags line up with the five bagEquipLabels and are true only at index 0, the same slot
	 * where bagEquipCodes has its one non-negative code.
	 */
	public static boolean[] bagEquipFlags={true,false,false,false,false};
	public static String[] bagWeaponLabels={"装备","查看","注入武魂","附魔","整理","移动","丢弃"};
	public static int[] bagWeaponCodes={393224,393229,1048593,1048595,393239,393220,393222};

	public static String[] bagItemLabels={"使用","查看","整理","移动","拆分","丢弃"};
	public static int[] bagItemCodes={393221,393229,393239,393220,393219,393222};
	
	public static String[] acceptMissionLabels={"接受并导航","接受"};
	public static int[] acceptMissionCodes={983050,983041};
	
	public static String[] huntingDomainAcceptLabels={"接受并导航","接受"};
	/**
	 * Index 1 ("接受") holds -1, the same value the confirm tables use for their cancel entry.
	 */
	public static int[] huntingDomainAcceptCodes={1966089,-1};
	
	public static boolean[] missionFlags={true,false,false};
	public static String[] submitMissionLabels={"交任务"};
	public static int[] submitMissionCodes={983042};
	
	
	public static boolean[] npcMissionFlags={true,false};
	public static String[] npcSubmitMissionLabels={"交任务"};
	public static int[] npcSubmitMissionCodes={983042};
	
	/**
	 * The ordinal is part of the label text, so "1、导航" at index 0 maps to 983049 and "3、放弃" at
	 * index 2 to 983043.
	 */
	public static String[] missionOptionLabels={"1、导航","2、明细","3、放弃"};
	public static int[] missionOptionCodes={983049,983046,983043};

	public static String[] missionAcceptLabels={"查看","接受并导航","接受"};
	public static int[] missionAcceptCodes={983052,983050,983041};

	public static String[] missionLookSubmitLabels={"查看","交任务"};
	public static int[] missionLookSubmitCodes={983052,983042};

	public static String[] missionLookLabels={"查看"};
	public static int[] missionLookCodes={983052};
	
	/**
	 * A zero-length array, so any loop over it runs no times.
	 */
	private static int[] emptyCodes = {};
	
	public static final String[] mailFriendLabels = { "好友列表", "编辑邮件", "发送邮件"};

	/**
	 * The trailing comma is legal in a Java array initializer and adds no element, so this array
	 * still has three codes for the three mailFriendLabels. 589830, the send code, ends every mail
	 * composing table.
	 */
	public static final int[] mailFriendCodes = {
			589848, 167837697,589830,
			};

	public static final String[] mailEditLabels = {"编辑邮件", "发送邮件"};

	public static final int[] mailEditCodes = { 
		167837697,589830
		};
	
	/**
	 * Has no label array of its own. Its two entries match mailEditCodes except at index 0
	 * (167837735 instead of 167837697), and the same two-entry length as mailEditLabels.
	 */
	public static final int[] mailEditStrangerCodes = { 
		167837735,589830
		};

	public static final String[] mailGoodsLabels = {"放置物品", "发送邮件"};

	public static final int[] mailGoodsCodes = { 
		167837698,589830
		};

	public static final String[] mailGoodsPlacedLabels = {"查看物品", "取回物品", "发送邮件"};

	/**
	 * Three codes for the three labels; 589844 ("查看物品") differs from the 589837 used for the same
	 * label in mailReceiveGoodsCodes.
	 */
	public static final int[] mailGoodsPlacedCodes = { 
		589844,167837699, 589830};
	
	public static final String[] skillLabels={"技能升级","技能详情"};
	public static final int[] skillCodes={1179650,1179651};

	public static final String[] chatPlayerLabels={"查看","加为好友","加黑名单","邀请组队","邀请入帮","私聊","交易"};
	/**
	 * 393233 ("查看") is also the player-info or view-equipment code in privateChatCodes, the team,
	 * friend, blacklist and faction tables, and 167837721 here differs from the 167837728 the
	 * other tables give to "私聊".
	 */
	public static final int[] chatPlayerCodes={393233,1310722,1310726,1245185,917509,167837721,655363};
	/**
	 * Seven flags, one per chatPlayerLabels entry; true at indices 0, 1, 2 and 5 (查看, 加为好友, 加黑名单,
	 * 私聊).
	 */
	public static final boolean[] chatPlayerFlags={true,true,true,false,false,true,false};
	
	public static final String[] privateChatLabels={"私聊","玩家信息","邀请组队"};
	public static final int[] privateChatCodes={167837728,393233,1245185};
	

	//邮件
	public static final String[] mailListLabels = { "查看邮件", "删除邮件", "清空邮箱"};

	public static final int[] mailListCodes = {
		589826, 589827, 589828
		};
//邮件
	public static final String[] mailReceiveGoodsLabels = {"查看物品", "接收金钱", "接收所有"};

	public static final int[] mailReceiveGoodsCodes = { 
		589837, 589838, 589845
		};
	
	//邮件
	public static final String[] mailReceiveLabels = { "接收金钱", "接收所有"};

	public static final int[] mailReceiveCodes = {
		589838, 589845
		};
	/** 菜单标签 */
	private static String[] learnSkillLabels = { "学习技能", "技能解封"};
	/** 菜单索引，用于读取实际业务事件监听值 */
	private static int[] learnSkillCodes = new int[2];
	
	private static String[] roleLabels = { "角色登录", "角色删除"};
	
	private static String[] newRoleLabels = { "角色新建"};

	
	public static final String[] socialLabels = { "1.聊天频道", "2.好友", "3.婚姻", "4.结义","5.师徒","6.帮派","7.阵营","8.黑名单","9.排行榜"};
	
	/**
	 * Nine codes for nine labels; the entry for "7.阵营" at index 6 is 0, while the other eight are
	 * large codes.
	 */
	public static final int[] socialCodes={167837707, 167837708,
		2097160, 2097174,
		2162695, 167837709,
		0,1310725,167837711};

	
	public static final String[] friendCornerLabels={"添加好友","好友列表"};
	public static final int[] friendCornerCodes={167837751,1310721};

	public static final String[] rankingLabels={"富甲天下","江湖资历","嗜血杀神","盖世无双"};
	public static final int[] rankingCodes={1507329,1507330,1507331,1507332};

	
	public static final String[] teamLeaderLabels={"玩家信息","私聊","加为好友","踢出队伍","转让队长"};
	public static final int[] teamLeaderCodes={393233,167837728,1310722,1245191,1245192};
	public static final String[] teamLeaderSelfLabels={"退出队伍","解散队伍"};
	public static final int[] teamLeaderSelfCodes={1245188,1245190};

	public static final String[] teamMemberLabels={"玩家信息","私聊","加为好友"};
	public static final int[] teamMemberCodes={393233,167837728,1310722};
	public static final String[] teamMemberSelfLabels={"退出队伍"};
	public static final int[] teamMemberSelfCodes={1245188};
	
	public static final String[] friendEntryLabels={"私聊","查看装备","邀请组队","删除好友","拉进黑名单"};
	public static final int[] friendEntryCodes={167837728,393233,1245185,1310723,1310728};

	public static final String[] blacklistEntryLabels={"查看装备","从黑名单中移除"};
	public static final int[] blacklistEntryCodes={393233,1310727};
	
	private static String[] auctionBidLabels = { "查看详情", "竞标", "一口价"};
	private static int[] auctionBidCodes={1441794, 1441796, 1441797};
	
	public static final String[] factionHomeLabels={"帮派信息","帮派成员","帮派技能","敌对帮派","入帮审核"};
	/**
	 * Six codes, the last being 917508, which factionQuitCodes and factionMemberHomeCodes also
	 * give to "退出帮会".
	 */
	public static final int[] factionHomeQuitCodes={917516,917518,917669,917671,917522,917508};
	
	public static final String[] factionHomeQuitLabels={"帮派信息","帮派成员","帮派技能","敌对帮派","入帮审核","退出帮会"};
	public static final int[] factionHomeCodes={917516,917518,917669,917671,917522};
	
	public static final String[] factionMemberHomeLabels={"帮派信息","帮派成员","帮派技能","敌对帮派","退出帮会"};
	public static final int[] factionMemberHomeCodes={917516,917518,917669,917671,917508};
	
	public static final String[] factionNoticeLabels={"修改公告"};
	public static final int[] factionNoticeCodes={917519};
	
	public static final String[] factionLeaderMemberLabels={"私聊","查看装备","修改级别","移出帮会","帮主禅让"};
	public static final int[] factionLeaderMemberCodes={167837728,393233,917510,917511,917512};
	
	public static final String[] factionRankLabels={"副帮主","帮众"};
	public static final int[] factionRankCodes={167837716,167837720};
	
	private static String[] factionViceMemberLabels={"私聊","查看装备","邀请组队","加为好友","修改级别","移除帮会"};
	private static int[] factionViceMemberCodes={167837728,393233,1245185,1310722,917510,917511};

	private static String[] factionBasicMemberLabels={"私聊","查看装备"};
	private static int[] factionBasicMemberCodes={167837728,393233};
	
	public static final String[] factionMemberLabels={"私聊","查看装备","邀请组队","加为好友"};
	public static final int[] factionMemberCodes={167837728,393233,1245185,1310722};
	
	public static final String[] factionQuitLabels={"退出帮会"};
	public static final int[] factionQuitCodes={917508};

	public static final String[] factionApplyLabels={"查看帮派","申请加入帮派"};
	public static final int[] factionApplyCodes={917516,917507};
	
	public static final String[] factionApproveLabels={"查看装备","批准入帮"};
	public static final int[] factionApproveCodes={393233,917515};
	
	public static final String[] factionMapLabels={"当前位置","前往目标","选择主城","地图说明"};
	public static final int[] factionMapCodes={167837729,196613,167837730,1572866};
	
	public static final String[] auctionLabels={"查看详情","竞拍","一口价","刷新"};
	/**
	 * "一口价" at index 2 maps to 1441805 as in auctionBuyoutCodes, while auctionBidCodes gives the
	 * same label 1441797. 1441794 ("查看详情") is shared by the auction, bid, own-auction and buyout
	 * tables.
	 */
	public static final int[] auctionCodes={1441794, 1441804,1441805, 
		1441808};
	
    private static String[] auctionGoodsLabels={"查看物品"};
    private static int[] auctionGoodsCodes={1441801};
    
	public static final String[] inlayLabels={"查看","镶嵌"};
	public static final int[] inlayCodes={393229,1638406};
	
	public static final String[] chooseLabels={"查看","选择"};
	public static final int[] chooseCodes={393229,1638409};
	
	public static final String[] mailTabLabels={"邮件发送","邮件接收"};
	public static final int[] mailTabCodes={589843,589829};
	
	public static final String[] activityLabels={"自动导航","查看详情","更多活动"};
	public static final int[] activityCodes={1769476,1769475,1769473};
	
	public static final String[] worldMapLabels={"世界地图","NPC列表"};
	public static final int[] worldMapCodes={167837733,167837734};
	
	public static final String[] rechargeLabels={"元宝商城","我要充值","充值明细","充值奖励"};
	public static final int[] rechargeCodes={1900545,1900551,1900555,167837766};
	
	public static final String[] settingLabels={"按键设置","画质设置","焦点设置","聊天设置","挂机设置","功能设置"};
	/**
	 * Six codes for six labels; 2031617 at index 4 ("挂机设置") is the same code quickMenuCodes uses
	 * for "9.挂机设置".
	 */
	public static final int[] settingCodes={1376259, 167837744, 167837747,
	167837745, 2031617,167837760 };
	
	public static final String[] confirmTiangangLabels={"确定天罡","取消"};
	/**
	 * The cancel entry at index 1 is -1, as in confirmDishaCodes, so only index 0 carries an
	 * action code.
	 */
	public static final int[] confirmTiangangCodes={262167,-1};
	
	public static final String[] confirmDishaLabels={"确定地煞","取消"};
	public static final int[] confirmDishaCodes={262168,-1};
	
	public static String[] quickMenuLabels={"1.活动公告","2.频道选择","3.快捷聊天","4.地图寻路","5.按键设定","6.快捷充值","7.战斗模式","8.帮战排行","9.挂机设置","0.排行榜"};
	/**
	 * The ten labels are numbered 1 to 9 then 0, matching indices 0 to 9. The codes mix small
	 * values (0, 1, 2, 3, 4, 5, 7, 9) with the larger 131091 and 2031617, so a caller cannot treat
	 * every entry alike.
	 */
	public static int[] quickMenuCodes={0,131091,1,2,3,4,5,7,2031617,9};
	
	public static final String[] factionWarLabels={"帮派武勋","个人武勋","本季积分","帮战简介"};
	public static final int[] factionWarCodes={1507333,1507334,1507335,917696};
	
	public static String[] gameExitLabels={"选择人物","退出游戏"};
	/**
	 * gameExitLabels above lacks final while this array has it, so the label array reference can
	 * be replaced while the code array reference cannot.
	 */
	public static final int[] gameExitCodes={131084,167837732};
	
	public static final String[] roleSelectLabels={"进入游戏","删除角色"};
	public static final int[] roleSelectCodes={131077,131078};
	
	public static final String[] unstuckLabels={"脱离卡死"};
	public static final int[] unstuckCodes={196614};
	
	public static final String[] mallEquipLabels={"购买", "试穿", "赠送", "查找", "加收藏" ,"我的收藏","我要充值","查看"};
	/**
	 * Eight codes for eight labels. mallItemCodes and mallPetCodes leave out 1900565 ("试穿"), which
	 * shifts later codes to lower indices; for example, "查看" is index 7 here but index 6 in
	 * mallItemCodes. An index is meaningful only within its own table.
	 */
	public static final int[] mallEquipCodes={1900546, 1900565, 
	1900547, 1900548, 1900549,1900550,
	1900551,1900564};
	
	public static final String[] mallQuickLabels={"查找", "我的收藏", "我要充值"};
	public static final int[] mallQuickCodes={1900548, 1900550,1900551};

	public static final String[] mallItemLabels={"购买", "赠送", "查找", "加收藏","我的收藏","我要充值","查看"};
	public static final int[] mallItemCodes={1900546, 1900547, 
	1900548, 1900549,1900550,1900551,
	1900564};
	
	public static final String[] mallSpecialLabels={"购买", "试穿", "赠送", "加收藏","我要充值","查看"};
	public static final int[] mallSpecialCodes={1900546, 1900565, 
	1900547, 1900549,1900551,
	1900564};
	
	public static final String[] mallPetLabels={"购买", "赠送", "加收藏","我要充值","查看"};
	public static final int[] mallPetCodes={1900546, 1900547, 
	 1900549,1900551,
		1900564};
	
	public static final String[] myMallLabels={"放上去","查看"};
	public static final int[] myMallCodes={167837748,393229};
	
	public static final String[] myAuctionLabels={"查看详情","撤销"};
	public static final int[] myAuctionCodes={1441794,1441814};
	
	public static final String[] auctionBuyoutLabels={"查看详情","一口价"};
	public static final int[] auctionBuyoutCodes={1441794,1441805};
	
	public static final String[] equipBarLabels={"查看","附魔"};
	public static final int[] equipBarCodes={1048598,1048596};
	
	public static final String[] rechargeAwardLabels={"第一次充值奖励","20元奖励","30元奖励","50元奖励","100元奖励","500元奖励"};
	/**
	 * Six codes for six labels: index 0 is 167837767, then 167837761 to 167837765 rise by one.
	 * rechargeCodes uses 167837766 for the "充值奖励" entry that leads to this table.
	 */
	public static final int[] rechargeAwardCodes={167837767,167837761,167837762,
		167837763,167837764,167837765};
}
