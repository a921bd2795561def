/*
 * Holds two fixed Chinese text constants for exit and binding prompts.
 */
package com.game.choaswar.uc;

public class LanguageConstants {
    public static final String  STR_EXITGAME_INFO = "再按一次返回键退出程序";
    public static final String  STR_EXITBIND_INFO = "该机器已经绑定，无需再次绑定。";
}
