/*
 * Holds the game's player-facing Chinese text as static getters: menu and settings labels, save
 * and load messages, shop prompts, battle results and command names, and payment screens. Array
 * getters build a new array on each call, so a caller may change the result without affecting
 * later calls. getVersionInfo is the one getter that reads outside state: it looks up the
 * MIDlet-Version application property each time it is called.
 */
package app.core;

import current.RPGMIDlet;

public class GameText {
    /**
     * Full-width digit zero, equal to element 0 of getFullWidthDigits. Full-width digits are
     * consecutive in Unicode, so adding a value 0 to 9 to this char gives the matching digit, e.g.
     * fullWidthZero + 7 is '７'.
     */
    static char fullWidthZero = '０';

    /**
     * Elements 0 to 9 are the full-width digits in order, so digit d is at index d; index 10 is a
     * full-width ideographic space.
     */
    static char[] getFullWidthDigits() {
        return new char[]{'０', '１', '２', '３', '４', '５', '６', '７', '８', '９', '　'};
    }

    static String saveErrorMessage() {
        return "存档有误！请再试一次";
    }

    static String yesLabel() {
        return "是";
    }

    static String noLabel() {
        return "否";
    }

    static String pressAnyKeyPrompt() {
        return "请按任意键离开";
    }

    /**
     * Unlike most text getters here, the shop quantity messages come back as char arrays, freshly
     * converted from the literal on every call.
     */
    static char[] hasItemMessage() {
        return "您目前有/n项物品了".toCharArray();
    }

    static char[] noItemMessage() {
        return "您目前没有这项物品".toCharArray();
    }

    static char[] tooManyItemsMessage() {
        return "您这项物品太多了".toCharArray();
    }

    static char[] noMoneyMessage() {
        return "您没有钱喔".toCharArray();
    }

    static String confirmSellPrompt() {
        return "是否要卖出";
    }

    static String confirmBuyPrompt() {
        return "是否要买入";
    }

    public static String[] getVersionInfo() {
        // getAppProperty returns null when the attribute is missing, and StringBuffer.append then
        // writes "null", giving "vnull".
        String ver = new StringBuffer().append("v").append(RPGMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
        // Ten entries, with the version string at index 2 and every other slot except the title an
        // empty string.
        return new String[]{"", "纯爱物语_湛蓝回忆", ver, "", "", "", "", "", "", ""};
    }

    public static String[] getAboutInfo() {
        return new String[]{"关于信息", "", "发行商", "星河示例数码", "娱乐工作室", "客服电话：", "010-00000000", "客服邮箱：", "service@", "mail.example", "提供商", "青松样例互动", "网络工作室", "", "网址", "www.games.example", "", "版权归蓝湖示", "范影音工作", "室", "(DemoStudio)所有"
        };
    }

    public static String[] getKeyHelp() {
        return new String[]{"按键说明", "手机导向键", "上  上移", "下  下移", "左  左移", "右  右移", "中  确定", "", "右功能键", "系统选单及", "回上一步", "", "数字键部份", "2 上移", "8 下移", "4 左移", "6 右移", "5 确定"
        };
    }

    /**
     * Twenty 0xRRGGBB colors with no alpha: index 0 is 0xff9900, indices 1 and 11 are 0xffff00,
     * and every other index is white.
     */
    public static int[] getTextColors() {
        return new int[]{0xff9900, 0xffff00, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffff00, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff
        };
    }

    static String[] getCompletionText() {
        return new String[]{"恭喜您完成本游戏", "同居俏女仆已经结束。", " ", "", "", ""
        };
    }

    static String[] getOverwriteWarning() {
        return new String[]{"手机内已有破关记录", "是否将旧记录覆盖？"};
    }

    static String[] getSaveSuccessText() {
        return new String[]{"破关记录已保存！"
        };
    }

    static String[] getNoticeText() {
        return new String[]{"请注意：在进入下篇", "之前，请勿删除本游", "戏，否则进度会无法", "保存至下一回。！"
        };
    }

    static String[] getSaveKeepText() {
        return new String[]{"旧记录未被覆盖，破", "关记录将维持原来状", "态。"
        };
    }

    static String getPressKeyExitText() {
        return "请按任意键离开游戏";
    }

    static String getMusicLabel() {
        return "音乐";
    }

    static String getVolumeLabel() {
        return "音量大小";
    }

    static String getVersionLabel() {
        return "版本说明";
    }

    static String getAboutLabel() {
        return "游戏关于";
    }

    static String getControlsLabel() {
        return "操作说明";
    }

    static String getMainMenuLabel() {
        return "回主选单";
    }

    static String getUnsupportedMessage() {
        return "您的手机不支援";
    }

    static String[] getMemoryLowMessage() {
        return new String[]{"记忆空间不足"
        };
    }

    static String[] getReadSuccessText() {
        return new String[]{"读取成功"
        };
    }

    static String[] getReadFailedText() {
        return new String[]{"读取失败"
        };
    }

    static String[] getNoPreviousRecordText() {
        return new String[]{"无法读取上回记录"
        };
    }

    /**
     * Eight entries; index 0 and index 7 hold the same heading text.
     */
    static String[] getReadFailReasons() {
        return new String[]{"无法读取的原因：", "上回尚未结束", "或是", "上回游戏不存在", "请检查你的", "游戏状态", "确认", "无法读取的原因"
        };
    }

    static String getNoArchiveText() {
        return "无存档";
    }

    static String getExitGameLabel() {
        return "离开游戏";
    }

    public static String getEscapeFailedText() {
        return "逃跑失败";
    }

    public static String getEscapeSuccessText() {
        return "逃跑成功";
    }

    public static String getAllDestroyedText() {
        return "全灭！";
    }

    public static String getCriticalHitText() {
        return "会心一击";
    }

    public static String getBattleVictoryText() {
        return "战斗胜利！";
    }

    public static String getObtainedLabel() {
        return "获得 ";
    }

    public static String getExperienceLabel() {
        return "经验值 ";
    }

    public static String getGoldLabel() {
        return "金币 ";
    }

    /**
     * Maps command indices 0 to 4 to their names, e.g. 3 gives the flee-battle text. Any other
     * value matches no case and null is returned, so callers must pass 0 to 4 or handle null.
     */
    public static String getActionName(int action) {
        String name = null;
        switch (action) {
            case 0:
                name = "一般攻击";
                break;
            case 1:
                name = "使用技能";
                break;
            case 2:
                name = "使用物品";
                break;
            case 3:
                name = "逃离战斗";
                break;
            case 4:
                name = "自动攻击";
                break;
        }
        return name;
    }

    public static String getTargetLabel() {
        return "目标 :";
    }

    public static String getOurTeamLabel() {
        return "我方全体";
    }

    public static String getEnemyTeamLabel() {
        return "敌方全体";
    }

    public static String getCannotEscapeText() {
        return "无法逃跑";
    }

    public static String getInvalidTargetText() {
        return "无效目标!!";
    }

    public static String getLevelTooLowText() {
        return "等级不足无法装备";
    }

    public static String getUseEquipHint() {
        return "请用装备功能。";
    }

    public static String getUseOnWhomPrompt() {
        return "要对谁使用？";
    }

    public static String getNoneLabel() {
        return "无";
    }

    public static String getUnequipLabel() {
        return "卸下";
    }

    public static String[] getEquipPriorityLabels() {
        return new String[]{"武器优先", "头部优先", "身体优先", "饰品优先", "戒指优先", "道具优先"
        };
    }

    /**
     * Seven entries in menu order. All except the save entry repeat the text of getMusicLabel,
     * getVolumeLabel, getControlsLabel, getAboutLabel, getVersionLabel and getExitGameLabel as
     * separate literals, so a wording change has to be made in both places.
     */
    public static String[] getMenuItems() {
        return new String[]{"音乐", "音量大小", "操作说明", "游戏关于", "版本说明", "储存进度", "离开游戏"
        };
    }

    public static String getOneLabel() {
        return "一";
    }

    public static String getUpgradeLabel() {
        return "升级";
    }

    /**
     * Nine labels that each end in '+', so a bonus number can be appended directly.
     */
    public static String[] getStatLabels() {
        return new String[]{"体力最大值+", "法力最大值+", "力量+", "体质+", "敏捷+", "智慧+", "命中+", "?避+", "术攻+"
        };
    }

    public static String getLearnedLabel() {
        return "习得";
    }

    /**
     * Index 0 is the price line and index 1 the confirmation question. Indices 2 and 3 are the yes
     * and no choices, each with a leading space.
     */
    public static String[] getActivationPrompt() {
        return new String[]{"激活游戏资费4元", "是否确认？", " 是", " 否"
        };
    }

    public static String[] getProxyOptions() {
        return new String[]{"WAP收费代理选择", " 不用代理", " 使用代理", "说明：由於各地网络", "有差异，请按顺序尝", "试付费，谢谢支持！"
        };
    }

    /**
     * Indices 0 to 2 are the waiting, success and failure messages; the remaining entries are
     * support contact lines.
     */
    public static String[] getPaymentMessages() {
        return new String[]{"请耐心等待付费结果", "付费成功", "付费失败", "客服电话", "020-00000000", "客服邮箱", "help@pay.example"
        };
    }
}
