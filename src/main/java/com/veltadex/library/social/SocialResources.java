/*
 * Collects int string-resource ids in the nested StringResources class. Most fields get a constant
 * initializer, while the three lib_social_error ids are blank finals set in a static block.
 */
package com.veltadex.library.social;

/**
 * String resource ids of this library
 */
public final class SocialResources {

  /**
   * Fields with a constant initializer are compile-time constants, so Java copies their values
   * into the classes that read them; changing one also requires recompiling those readers.
   */
  public static final class StringResources {
    public static final int status_bar_notification_info_overflow = 2131755274;
    public static final int search_menu_title = 2131755244;
    public static final int app_name = 2131755095;
    public static final int abc_searchview_description_clear = 2131755039;
    public static final int abc_searchview_description_submit = 2131755042;
    public static final int abc_toolbar_collapse_description = 2131755046;
    public static final int abc_searchview_description_voice = 2131755043;
    public static final int abc_searchview_description_search = 2131755041;
    public static final int abc_searchview_description_query = 2131755040;
    /**
     * The three lib_social_error ids are declared without a value, so they are not compile-time
     * constants. Readers load them from this class at run time, which first runs its static block.
     */
    public static final int lib_social_error_wechat_not_installed;
    public static final int lib_social_error_qq_not_installed;
    public static final int lib_social_error_target_not_supported;
    public static final int abc_activity_chooser_view_see_all = 2131755012;
    public static final int abc_activitychooserview_choose_application = 2131755013;
    public static final int abc_shareactionprovider_share_with_application = 2131755045;
    public static final int abc_shareactionprovider_share_with = 2131755044;
    public static final int abc_capital_on = 2131755015;
    public static final int abc_capital_off = 2131755014;
    public static final int abc_search_hint = 2131755038;
    public static final int abc_font_family_display_4_material = 2131755023;
    public static final int abc_font_family_display_3_material = 2131755022;
    public static final int abc_font_family_display_2_material = 2131755021;
    public static final int abc_font_family_display_1_material = 2131755020;
    public static final int abc_font_family_headline_material = 2131755024;
    public static final int abc_font_family_title_material = 2131755027;
    public static final int abc_font_family_subhead_material = 2131755026;
    public static final int abc_font_family_body_2_material = 2131755017;
    public static final int abc_font_family_body_1_material = 2131755016;
    public static final int abc_font_family_caption_material = 2131755019;
    public static final int abc_font_family_button_material = 2131755018;
    public static final int abc_font_family_menu_material = 2131755025;
    public static final int abc_menu_sym_shortcut_label = 2131755036;
    public static final int abc_menu_function_shortcut_label = 2131755032;
    public static final int abc_menu_delete_shortcut_label = 2131755030;
    public static final int abc_menu_meta_shortcut_label = 2131755033;
    public static final int abc_menu_enter_shortcut_label = 2131755031;
    public static final int abc_menu_space_shortcut_label = 2131755035;
    public static final int abc_menu_ctrl_shortcut_label = 2131755029;
    public static final int abc_menu_alt_shortcut_label = 2131755028;
    public static final int abc_menu_shift_shortcut_label = 2131755034;
    public static final int abc_prepend_shortcut_label = 2131755037;
    public static final int abc_action_mode_done = 2131755011;
    public static final int abc_action_menu_overflow_description = 2131755010;
    public static final int abc_action_bar_home_description = 2131755008;
    public static final int abc_action_bar_up_description = 2131755009;

    static {
      // Java requires each blank final to be assigned exactly once before class initialization
      // ends; assigning them in a different order from their declarations has no effect.
      lib_social_error_qq_not_installed = 2131755183;
      lib_social_error_target_not_supported = 2131755184;
      lib_social_error_wechat_not_installed = 2131755185;
    }
  }
}
