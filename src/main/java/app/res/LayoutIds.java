/*
 * Maps layout names to ints that share the high half 0x7f0c, using two schemes. Some fields are
 * inline compile-time constants, and the rest are blank finals set in the static initializer. The
 * names are in alphabetical order with rising values.
 */
package app.res;

public final class LayoutIds {
    /**
     * Blank final set to 0x7f0c0000, the lowest value here. Like every field assigned in the
     * static block, it is read at run time rather than copied into callers.
     */
    public static final int abc_action_bar_title_item;
    public static final int abc_action_bar_up_container = 0x7f0c0001;
    public static final int abc_action_menu_item_layout;
    public static final int abc_action_menu_layout;
    public static final int abc_action_mode_bar = 0x7f0c0004;
    public static final int abc_action_mode_close_item_material;
    public static final int abc_activity_chooser_view = 0x7f0c0006;
    public static final int abc_activity_chooser_view_list_item = 0x7f0c0007;
    public static final int abc_alert_dialog_button_bar_material = 0x7f0c0008;
    public static final int abc_alert_dialog_material = 0x7f0c0009;
    public static final int abc_alert_dialog_title_material = 0x7f0c000a;
    public static final int abc_cascading_menu_item_layout;
    public static final int abc_dialog_title_material;
    public static final int abc_expanded_menu_layout;
    public static final int abc_list_menu_item_checkbox;
    public static final int abc_list_menu_item_icon;
    public static final int abc_list_menu_item_layout;
    public static final int abc_list_menu_item_radio;
    public static final int abc_popup_menu_header_item_layout;
    public static final int abc_popup_menu_item_layout;
    public static final int abc_screen_content_include = 0x7f0c0014;
    public static final int abc_screen_simple;
    public static final int abc_screen_simple_overlay_action_mode;
    public static final int abc_screen_toolbar;
    public static final int abc_search_dropdown_item_icons_2line;
    public static final int abc_search_view;
    public static final int abc_select_dialog_material = 0x7f0c001a;
    public static final int abc_tooltip;
    /**
     * Values from 0x7f0c0000 to 0x7f0c001b are contiguous. After abc_tooltip the sequence jumps to
     * 0x7f0c0022, and later to 0x7f0c003f, 0x7f0c0047, 0x7f0c004c and 0x7f0c0060.
     */
    public static final int custom_dialog = 0x7f0c0022;
    public static final int notification_action = 0x7f0c003f;
    public static final int notification_action_tombstone = 0x7f0c0040;
    public static final int notification_template_custom_big = 0x7f0c0047;
    public static final int notification_template_icon_group = 0x7f0c0048;
    public static final int notification_template_part_chronometer = 0x7f0c004c;
    public static final int notification_template_part_time = 0x7f0c004d;
    public static final int select_dialog_item_material = 0x7f0c0060;
    public static final int select_dialog_multichoice_material = 0x7f0c0061;
    public static final int select_dialog_singlechoice_material = 0x7f0c0062;
    /**
     * The only blank final after the abc_ group. Its 0x7f0c0063 comes from the last assignment in
     * the static block and is the highest value in the class.
     */
    public static final int support_simple_spinner_dropdown_item;

    static {
        // Each blank final above must be assigned exactly once here. Dropping a line leaves its
        // field unassigned and the class fails to compile. Adding a line for an inline field is
        // rejected as a second assignment.
        abc_action_bar_title_item = 0x7f0c0000;
        abc_action_menu_item_layout = 0x7f0c0002;
        abc_action_menu_layout = 0x7f0c0003;
        abc_action_mode_close_item_material = 0x7f0c0005;
        abc_cascading_menu_item_layout = 0x7f0c000b;
        abc_dialog_title_material = 0x7f0c000c;
        abc_expanded_menu_layout = 0x7f0c000d;
        abc_list_menu_item_checkbox = 0x7f0c000e;
        abc_list_menu_item_icon = 0x7f0c000f;
        abc_list_menu_item_layout = 0x7f0c0010;
        abc_list_menu_item_radio = 0x7f0c0011;
        abc_popup_menu_header_item_layout = 0x7f0c0012;
        abc_popup_menu_item_layout = 0x7f0c0013;
        abc_screen_simple = 0x7f0c0015;
        abc_screen_simple_overlay_action_mode = 0x7f0c0016;
        abc_screen_toolbar = 0x7f0c0017;
        abc_search_dropdown_item_icons_2line = 0x7f0c0018;
        abc_search_view = 0x7f0c0019;
        abc_tooltip = 0x7f0c001b;
        support_simple_spinner_dropdown_item = 0x7f0c0063;
    }
}
