/*
 * The R ids that the Android build generates for the served androidx.core AAR from its R.txt
 * (Maven takes only the AAR's classes.jar); ViewCompat uses them as view tag keys.
 */
package androidx.core;

public final class R {
  public static final class id {
    public static final int accessibility_action_clickable_span = 0x7e0b0001;
    public static final int accessibility_custom_action_0 = 0x7e0b0002;
    public static final int accessibility_custom_action_1 = 0x7e0b0003;
    public static final int accessibility_custom_action_10 = 0x7e0b0004;
    public static final int accessibility_custom_action_11 = 0x7e0b0005;
    public static final int accessibility_custom_action_12 = 0x7e0b0006;
    public static final int accessibility_custom_action_13 = 0x7e0b0007;
    public static final int accessibility_custom_action_14 = 0x7e0b0008;
    public static final int accessibility_custom_action_15 = 0x7e0b0009;
    public static final int accessibility_custom_action_16 = 0x7e0b000a;
    public static final int accessibility_custom_action_17 = 0x7e0b000b;
    public static final int accessibility_custom_action_18 = 0x7e0b000c;
    public static final int accessibility_custom_action_19 = 0x7e0b000d;
    public static final int accessibility_custom_action_2 = 0x7e0b000e;
    public static final int accessibility_custom_action_20 = 0x7e0b000f;
    public static final int accessibility_custom_action_21 = 0x7e0b0010;
    public static final int accessibility_custom_action_22 = 0x7e0b0011;
    public static final int accessibility_custom_action_23 = 0x7e0b0012;
    public static final int accessibility_custom_action_24 = 0x7e0b0013;
    public static final int accessibility_custom_action_25 = 0x7e0b0014;
    public static final int accessibility_custom_action_26 = 0x7e0b0015;
    public static final int accessibility_custom_action_27 = 0x7e0b0016;
    public static final int accessibility_custom_action_28 = 0x7e0b0017;
    public static final int accessibility_custom_action_29 = 0x7e0b0018;
    public static final int accessibility_custom_action_3 = 0x7e0b0019;
    public static final int accessibility_custom_action_30 = 0x7e0b001a;
    public static final int accessibility_custom_action_31 = 0x7e0b001b;
    public static final int accessibility_custom_action_4 = 0x7e0b001c;
    public static final int accessibility_custom_action_5 = 0x7e0b001d;
    public static final int accessibility_custom_action_6 = 0x7e0b001e;
    public static final int accessibility_custom_action_7 = 0x7e0b001f;
    public static final int accessibility_custom_action_8 = 0x7e0b0020;
    public static final int accessibility_custom_action_9 = 0x7e0b0021;
    public static final int action_container = 0x7e0b0022;
    public static final int action_divider = 0x7e0b0023;
    public static final int action_image = 0x7e0b0024;
    public static final int action_text = 0x7e0b0025;
    public static final int actions = 0x7e0b0026;
    public static final int async = 0x7e0b0027;
    public static final int blocking = 0x7e0b0028;
    public static final int chronometer = 0x7e0b0029;
    public static final int dialog_button = 0x7e0b002a;
    public static final int edit_text_id = 0x7e0b002b;
    public static final int forever = 0x7e0b002c;
    public static final int hide_ime_id = 0x7e0b002d;
    public static final int icon = 0x7e0b002e;
    public static final int icon_group = 0x7e0b002f;
    public static final int info = 0x7e0b0030;
    public static final int italic = 0x7e0b0031;
    public static final int line1 = 0x7e0b0032;
    public static final int line3 = 0x7e0b0033;
    public static final int normal = 0x7e0b0034;
    public static final int notification_background = 0x7e0b0035;
    public static final int notification_main_column = 0x7e0b0036;
    public static final int notification_main_column_container = 0x7e0b0037;
    public static final int right_icon = 0x7e0b0038;
    public static final int right_side = 0x7e0b0039;
    public static final int tag_accessibility_actions = 0x7e0b003a;
    public static final int tag_accessibility_clickable_spans = 0x7e0b003b;
    public static final int tag_accessibility_heading = 0x7e0b003c;
    public static final int tag_accessibility_pane_title = 0x7e0b003d;
    public static final int tag_on_apply_window_listener = 0x7e0b003e;
    public static final int tag_on_receive_content_listener = 0x7e0b003f;
    public static final int tag_on_receive_content_mime_types = 0x7e0b0040;
    public static final int tag_screen_reader_focusable = 0x7e0b0041;
    public static final int tag_state_description = 0x7e0b0042;
    public static final int tag_transition_group = 0x7e0b0043;
    public static final int tag_unhandled_key_event_manager = 0x7e0b0044;
    public static final int tag_unhandled_key_listeners = 0x7e0b0045;
    public static final int tag_window_insets_animation_callback = 0x7e0b0046;
    public static final int text = 0x7e0b0047;
    public static final int text2 = 0x7e0b0048;
    public static final int time = 0x7e0b0049;
    public static final int title = 0x7e0b004a;
  }
}
