package live.today.app;

public final class R {

  private R() {
  }

  public static final class array {

    public static int rep_days = 0x7f010000;

    public static int wd_letter = 0x7f010001;

    public static int wd_name = 0x7f010002;

    private array() {
    }
  }

  public static final class color {

    public static int board = 0x7f040002;

    public static int brand = 0x7f040003;

    public static int ink = 0x7f040006;

    public static int ink_dark = 0x7f040007;

    public static int ink_light = 0x7f040008;

    public static int zxing_possible_result_points = 0x7f040011;

    public static int zxing_result_view = 0x7f040012;

    public static int zxing_viewfinder_laser = 0x7f040015;

    public static int zxing_viewfinder_mask = 0x7f040016;

    private color() {
    }
  }

  public static final class drawable {

    public static int ic_launcher_foreground = 0x7f060006;

    public static int ic_launcher_monochrome = 0x7f060007;

    public static int ic_stat_today = 0x7f060008;

    private drawable() {
    }
  }

  public static final class mipmap {

    public static int ic_launcher = 0x7f0a0000;

    private mipmap() {
    }
  }

  public static final class plurals {

    public static int det_note_count = 0x7f0b0000;

    public static int det_pomo_chip = 0x7f0b0001;

    public static int farm_fill = 0x7f0b0002;

    public static int pomo_n = 0x7f0b0003;

    public static int qa_steps_n = 0x7f0b0004;

    public static int rep_sub = 0x7f0b0005;

    public static int rule_rem_days = 0x7f0b0006;

    private plurals() {
    }
  }

  public static final class string {

    public static int act_collapse = 0x7f0d0000;

    public static int act_expand = 0x7f0d0001;

    public static int act_finish = 0x7f0d0002;

    public static int act_reopen = 0x7f0d0003;

    public static int act_resume = 0x7f0d0004;

    public static int act_start = 0x7f0d0005;

    public static int add_task = 0x7f0d0006;

    public static int alongside = 0x7f0d0007;

    public static int also_running = 0x7f0d0008;

    public static int app_name = 0x7f0d000a;

    public static int back = 0x7f0d000c;

    public static int back_to_today = 0x7f0d000d;

    public static int bg_collapse = 0x7f0d000e;

    public static int bg_expand = 0x7f0d000f;

    public static int bg_line = 0x7f0d0010;

    public static int bg_more = 0x7f0d0011;

    public static int bg_names_sep = 0x7f0d0012;

    public static int break_title = 0x7f0d0013;

    public static int break_up = 0x7f0d0014;

    public static int busy = 0x7f0d0015;

    public static int by_dur = 0x7f0d0016;

    public static int by_time = 0x7f0d0017;

    public static int cancel = 0x7f0d001f;

    public static int cat_health = 0x7f0d0020;

    public static int cat_life = 0x7f0d0021;

    public static int cat_none = 0x7f0d0022;

    public static int cat_sleep = 0x7f0d0023;

    public static int cat_study = 0x7f0d0024;

    public static int cat_work = 0x7f0d0025;

    public static int cd_body = 0x7f0d0026;

    public static int cd_now = 0x7f0d0027;

    public static int cd_title = 0x7f0d0028;

    public static int ch_remind = 0x7f0d0029;

    public static int ch_remind_desc = 0x7f0d002a;

    public static int ch_timer = 0x7f0d002b;

    public static int ch_timer_desc = 0x7f0d002c;

    public static int ch_update = 0x7f0d002d;

    public static int ch_update_desc = 0x7f0d002e;

    public static int close = 0x7f0d002f;

    public static int codes_aria = 0x7f0d0032;

    public static int codes_copied = 0x7f0d0033;

    public static int codes_copy = 0x7f0d0034;

    public static int codes_done = 0x7f0d0035;

    public static int codes_lead = 0x7f0d0036;

    public static int codes_title = 0x7f0d0037;

    public static int col_add = 0x7f0d0038;

    public static int col_add_aria = 0x7f0d0039;

    public static int cov_as_of = 0x7f0d003a;

    public static int cov_auto = 0x7f0d003b;

    public static int cov_logged_pct = 0x7f0d003c;

    public static int cov_none = 0x7f0d003d;

    public static int cov_of_which_imported = 0x7f0d003e;

    public static int cov_rest = 0x7f0d003f;

    public static int cov_week_title = 0x7f0d0040;

    public static int cov_work = 0x7f0d0041;

    public static int date_pattern = 0x7f0d0042;

    public static int day_cell_aria = 0x7f0d0043;

    public static int day_empty = 0x7f0d0044;

    public static int day_empty_hint = 0x7f0d0045;

    public static int day_sub = 0x7f0d0046;

    public static int deleted = 0x7f0d004a;

    public static int det_add = 0x7f0d004b;

    public static int det_add_prop = 0x7f0d004c;

    public static int det_add_step_ph = 0x7f0d004d;

    public static int det_cat = 0x7f0d004e;

    public static int det_cat_clear = 0x7f0d004f;

    public static int det_cat_new = 0x7f0d0050;

    public static int det_chip = 0x7f0d0051;

    public static int det_collapsed = 0x7f0d0052;

    public static int det_date = 0x7f0d0053;

    public static int det_date_clear = 0x7f0d0054;

    public static int det_date_first = 0x7f0d0055;

    public static int det_delete = 0x7f0d0056;

    public static int det_done = 0x7f0d0057;

    public static int det_expanded = 0x7f0d0058;

    public static int det_follow = 0x7f0d0059;

    public static int det_hour = 0x7f0d005a;

    public static int det_md_pattern = 0x7f0d005b;

    public static int det_minute = 0x7f0d005c;

    public static int det_more = 0x7f0d005d;

    public static int det_name = 0x7f0d005e;

    public static int det_next_month = 0x7f0d005f;

    public static int det_no_rep = 0x7f0d0060;

    public static int det_note = 0x7f0d0061;

    public static int det_note_loading = 0x7f0d0062;

    public static int det_note_ph = 0x7f0d0063;

    public static int det_on_today = 0x7f0d0064;

    public static int det_on_tomorrow = 0x7f0d0065;

    public static int det_open_aria = 0x7f0d0066;

    public static int det_other_day = 0x7f0d0067;

    public static int det_pomo = 0x7f0d0068;

    public static int det_prev_month = 0x7f0d0069;

    public static int det_reminder = 0x7f0d006a;

    public static int det_rep = 0x7f0d006b;

    public static int det_rep_pick = 0x7f0d006c;

    public static int det_rep_stop = 0x7f0d006d;

    public static int det_rest = 0x7f0d006e;

    public static int det_rest_inherited = 0x7f0d006f;

    public static int det_rest_off = 0x7f0d0070;

    public static int det_rest_off_sub = 0x7f0d0071;

    public static int det_rest_sub = 0x7f0d0072;

    public static int det_saved = 0x7f0d0073;

    public static int det_saving = 0x7f0d0074;

    public static int det_sep = 0x7f0d0075;

    public static int det_step_done = 0x7f0d0076;

    public static int det_steps = 0x7f0d0077;

    public static int det_steps_chip = 0x7f0d0078;

    public static int det_this_week = 0x7f0d0079;

    public static int det_time = 0x7f0d007a;

    public static int det_time_ph = 0x7f0d007b;

    public static int det_time_rem = 0x7f0d007c;

    public static int det_time_type = 0x7f0d007d;

    public static int det_title = 0x7f0d007e;

    public static int det_year_pattern = 0x7f0d007f;

    public static int dev_add = 0x7f0d0080;

    public static int dev_add_lead = 0x7f0d0081;

    public static int dev_add_ph = 0x7f0d0082;

    public static int dev_empty = 0x7f0d0083;

    public static int dev_kind_agent = 0x7f0d0084;

    public static int dev_kind_cli = 0x7f0d0085;

    public static int dev_kind_device = 0x7f0d0086;

    public static int dev_load_fail = 0x7f0d0087;

    public static int dev_logout = 0x7f0d0088;

    public static int dev_logout_go = 0x7f0d0089;

    public static int dev_logout_sub = 0x7f0d008a;

    public static int dev_next = 0x7f0d008b;

    public static int dev_remove = 0x7f0d008c;

    public static int dev_remove_aria = 0x7f0d008d;

    public static int dev_remove_q = 0x7f0d008e;

    public static int dev_remove_self = 0x7f0d008f;

    public static int dev_remove_sub = 0x7f0d0090;

    public static int dev_removed = 0x7f0d0091;

    public static int dev_scan = 0x7f0d0092;

    public static int dev_seen_hour = 0x7f0d0093;

    public static int dev_seen_min = 0x7f0d0094;

    public static int dev_seen_never = 0x7f0d0095;

    public static int dev_seen_now = 0x7f0d0096;

    public static int dev_this = 0x7f0d0097;

    public static int dev_title = 0x7f0d0098;

    public static int done = 0x7f0d0099;

    public static int done_line = 0x7f0d009a;

    public static int end_break = 0x7f0d009c;

    public static int ends_rest = 0x7f0d009d;

    public static int entry_closed = 0x7f0d009e;

    public static int entry_demo = 0x7f0d009f;

    public static int entry_invite = 0x7f0d00a0;

    public static int entry_invite_hint = 0x7f0d00a1;

    public static int entry_invite_note = 0x7f0d00a2;

    public static int entry_lead = 0x7f0d00a3;

    public static int entry_new = 0x7f0d00a4;

    public static int entry_new_sub = 0x7f0d00a5;

    public static int entry_pair = 0x7f0d00a6;

    public static int entry_pair_sub = 0x7f0d00a7;

    public static int entry_recover = 0x7f0d00a8;

    public static int entry_server = 0x7f0d00a9;

    public static int entry_server_debug = 0x7f0d00aa;

    public static int entry_server_hint = 0x7f0d00ab;

    public static int entry_server_save = 0x7f0d00ac;

    public static int entry_server_saved = 0x7f0d00ad;

    public static int err_closed = 0x7f0d00ae;

    public static int err_generic = 0x7f0d00af;

    public static int err_invite_empty = 0x7f0d00b0;

    public static int err_invite_format = 0x7f0d00b1;

    public static int err_invite_invalid = 0x7f0d00b2;

    public static int err_network = 0x7f0d00b3;

    public static int err_rate = 0x7f0d00b4;

    public static int err_server_bad = 0x7f0d00b5;

    public static int err_server_empty = 0x7f0d00b6;

    public static int err_server_http = 0x7f0d00b7;

    public static int f_all = 0x7f0d00b8;

    public static int f_done = 0x7f0d00b9;

    public static int f_open = 0x7f0d00ba;

    public static int f_unscheduled = 0x7f0d00bb;

    public static int farm_empty = 0x7f0d00bc;

    public static int farm_field_aria = 0x7f0d00bd;

    public static int farm_sub = 0x7f0d00be;

    public static int farm_sub_cov = 0x7f0d00bf;

    public static int farm_sub_rest = 0x7f0d00c0;

    public static int farm_title = 0x7f0d00c1;

    public static int finish_step = 0x7f0d00c2;

    public static int finished = 0x7f0d00c3;

    public static int finished_up = 0x7f0d00c4;

    public static int focus_enter = 0x7f0d00c5;

    public static int focus_hint = 0x7f0d00c6;

    public static int front_aria = 0x7f0d00c7;

    public static int gap_app = 0x7f0d00c8;

    public static int gap_empty = 0x7f0d00c9;

    public static int gap_fact = 0x7f0d00ca;

    public static int gap_filled = 0x7f0d00cb;

    public static int gap_hint_computer = 0x7f0d00cc;

    public static int gap_hint_computer_none = 0x7f0d00cd;

    public static int gap_hint_none = 0x7f0d00ce;

    public static int gap_hint_phone = 0x7f0d00cf;

    public static int gap_hint_phone_apps = 0x7f0d00d0;

    public static int gap_hint_phone_none = 0x7f0d00d1;

    public static int gap_join = 0x7f0d00d2;

    public static int gap_other = 0x7f0d00d3;

    public static int gap_pick_or = 0x7f0d00d4;

    public static int gap_pick_ph = 0x7f0d00d5;

    public static int gap_pick_save = 0x7f0d00d6;

    public static int gap_pick_title = 0x7f0d00d7;

    public static int gap_range = 0x7f0d00d8;

    public static int gap_rest = 0x7f0d00d9;

    public static int gap_rest_all = 0x7f0d00da;

    public static int gap_rest_mode = 0x7f0d00db;

    public static int gap_skip = 0x7f0d00dc;

    public static int gap_skipped = 0x7f0d00dd;

    public static int gap_totals = 0x7f0d00de;

    public static int gap_totals_rest = 0x7f0d00df;

    public static int gap_whole = 0x7f0d00e0;

    public static int gaps_title = 0x7f0d00e1;

    public static int hm = 0x7f0d00e2;

    public static int idle_aria = 0x7f0d00e3;

    public static int idle_on_day = 0x7f0d00e4;

    public static int idle_rail_aria = 0x7f0d00e5;

    public static int idle_since = 0x7f0d00e6;

    public static int idle_since_word = 0x7f0d00e7;

    public static int idle_title = 0x7f0d00e8;

    public static int idle_yesterday = 0x7f0d00e9;

    public static int items_empty = 0x7f0d00ec;

    public static int items_filter = 0x7f0d00ed;

    public static int items_search = 0x7f0d00ee;

    public static int items_title = 0x7f0d00ef;

    public static int lt1m = 0x7f0d00f9;

    public static int m = 0x7f0d00fa;

    public static int menu_alongside = 0x7f0d0134;

    public static int menu_switch = 0x7f0d0135;

    public static int mi_detail = 0x7f0d0136;

    public static int minutes_long = 0x7f0d0137;

    public static int month_hint = 0x7f0d0138;

    public static int month_pattern = 0x7f0d0139;

    public static int more_n = 0x7f0d013a;

    public static int more_pages = 0x7f0d013b;

    public static int more_settings = 0x7f0d013c;

    public static int more_title = 0x7f0d013d;

    public static int move_all_today = 0x7f0d013e;

    public static int moved = 0x7f0d013f;

    public static int moved_n = 0x7f0d0140;

    public static int n_items = 0x7f0d0141;

    public static int n_paused_text = 0x7f0d0142;

    public static int nav_items = 0x7f0d0143;

    public static int nav_repeats = 0x7f0d0144;

    public static int next_day = 0x7f0d0146;

    public static int next_hint = 0x7f0d0147;

    public static int next_month = 0x7f0d0148;

    public static int next_week = 0x7f0d0149;

    public static int not_started = 0x7f0d014b;

    public static int offline = 0x7f0d014c;

    public static int open_day = 0x7f0d014d;

    public static int open_detail = 0x7f0d014e;

    public static int over_of = 0x7f0d014f;

    public static int overdue_sub = 0x7f0d0150;

    public static int overdue_title = 0x7f0d0151;

    public static int pair_again = 0x7f0d0152;

    public static int pair_approved = 0x7f0d0153;

    public static int pair_code_aria = 0x7f0d0154;

    public static int pair_denied = 0x7f0d0155;

    public static int pair_expired = 0x7f0d0156;

    public static int pair_how = 0x7f0d0157;

    public static int pair_left = 0x7f0d0158;

    public static int pair_title = 0x7f0d0159;

    public static int pair_waiting = 0x7f0d015a;

    public static int parked_sum = 0x7f0d015b;

    public static int parked_zero = 0x7f0d015c;

    public static int pause = 0x7f0d015d;

    public static int paused = 0x7f0d015e;

    public static int paused_to_list = 0x7f0d015f;

    public static int paused_up = 0x7f0d0160;

    public static int pc_approve = 0x7f0d0161;

    public static int pc_deny = 0x7f0d0162;

    public static int pc_device_sub = 0x7f0d0163;

    public static int pc_done_no = 0x7f0d0164;

    public static int pc_done_ok = 0x7f0d0165;

    public static int pc_looking = 0x7f0d0166;

    public static int pc_not_found = 0x7f0d0167;

    public static int pc_not_you = 0x7f0d0168;

    public static int pc_wants_agent = 0x7f0d0169;

    public static int pc_wants_device = 0x7f0d016a;

    public static int per_task = 0x7f0d016b;

    public static int phase_break = 0x7f0d016c;

    public static int phase_pomo = 0x7f0d016d;

    public static int phase_pomo_free = 0x7f0d016e;

    public static int phase_step = 0x7f0d016f;

    public static int pill_hm = 0x7f0d0170;

    public static int pill_m = 0x7f0d0171;

    public static int pill_paused = 0x7f0d0172;

    public static int pill_rest = 0x7f0d0173;

    public static int pomo_aria = 0x7f0d0174;

    public static int pomo_clear = 0x7f0d0175;

    public static int pomo_none = 0x7f0d0176;

    public static int pomo_pick = 0x7f0d0177;

    public static int prev_day = 0x7f0d0178;

    public static int prev_month = 0x7f0d0179;

    public static int prev_week = 0x7f0d017a;

    public static int progress_aria = 0x7f0d017b;

    public static int prompt_handled = 0x7f0d017c;

    public static int prompt_note_offline = 0x7f0d017d;

    public static int prompt_offline = 0x7f0d017e;

    public static int prompt_pick_empty = 0x7f0d017f;

    public static int prompt_pick_title = 0x7f0d0180;

    public static int prompt_queued = 0x7f0d0181;

    public static int prompt_verbatim = 0x7f0d0182;

    public static int qa_add = 0x7f0d0183;

    public static int qa_added = 0x7f0d0184;

    public static int qa_end_multi = 0x7f0d0185;

    public static int qa_follow = 0x7f0d0186;

    public static int qa_multi = 0x7f0d0187;

    public static int qa_none = 0x7f0d0188;

    public static int qa_parent_ph = 0x7f0d0189;

    public static int qa_ph = 0x7f0d018a;

    public static int qa_pick = 0x7f0d018b;

    public static int qa_step_ph = 0x7f0d018c;

    public static int qa_step_to = 0x7f0d018d;

    public static int qa_to = 0x7f0d018e;

    public static int qa_today = 0x7f0d018f;

    public static int qa_tomorrow = 0x7f0d0190;

    public static int qr_aria = 0x7f0d0191;

    public static int rail_now_aria = 0x7f0d0192;

    public static int range_title = 0x7f0d0195;

    public static int rec_bad = 0x7f0d0196;

    public static int rec_go = 0x7f0d0197;

    public static int rec_lead = 0x7f0d0198;

    public static int rec_ph = 0x7f0d0199;

    public static int rec_title = 0x7f0d019a;

    public static int rem_at = 0x7f0d019b;

    public static int rem_at_chip = 0x7f0d019c;

    public static int rem_at_past = 0x7f0d019d;

    public static int rem_before_h = 0x7f0d019e;

    public static int rem_before_min = 0x7f0d019f;

    public static int rem_clock = 0x7f0d01a0;

    public static int rem_clock_type = 0x7f0d01a1;

    public static int rem_day = 0x7f0d01a2;

    public static int rem_err_past = 0x7f0d01a3;

    public static int rem_err_time = 0x7f0d01a4;

    public static int rem_off = 0x7f0d01a5;

    public static int rem_other = 0x7f0d01a6;

    public static int rem_other_edit = 0x7f0d01a7;

    public static int rem_q_day_before = 0x7f0d01a8;

    public static int rem_q_hour = 0x7f0d01a9;

    public static int rem_q_morning = 0x7f0d01aa;

    public static int rem_q_that_day = 0x7f0d01ab;

    public static int rem_q_tonight = 0x7f0d01ac;

    public static int rem_s_at = 0x7f0d01ad;

    public static int rem_s_h = 0x7f0d01ae;

    public static int rem_s_min = 0x7f0d01af;

    public static int rem_set = 0x7f0d01b0;

    public static int rem_sum_day = 0x7f0d01b1;

    public static int rem_sum_fire = 0x7f0d01b2;

    public static int rem_sum_off = 0x7f0d01b3;

    public static int rem_sum_passed = 0x7f0d01b4;

    public static int rem_sum_quiet = 0x7f0d01b5;

    public static int rem_sum_time = 0x7f0d01b6;

    public static int rem_sum_where = 0x7f0d01b7;

    public static int remind_default = 0x7f0d01b8;

    public static int rep_empty = 0x7f0d01b9;

    public static int rep_every = 0x7f0d01ba;

    public static int rep_hint = 0x7f0d01bb;

    public static int rep_need_one = 0x7f0d01bc;

    public static int rep_st_done = 0x7f0d01bd;

    public static int rep_st_miss = 0x7f0d01be;

    public static int rep_st_off = 0x7f0d01bf;

    public static int rep_st_todo = 0x7f0d01c0;

    public static int rep_stop = 0x7f0d01c1;

    public static int rep_stop_aria = 0x7f0d01c2;

    public static int rep_stopped = 0x7f0d01c3;

    public static int rep_title = 0x7f0d01c4;

    public static int rep_weekly = 0x7f0d01c5;

    public static int rep_workdays = 0x7f0d01c6;

    public static int rep_workdays_sub = 0x7f0d01c7;

    public static int rest = 0x7f0d01c8;

    public static int rest_off_toast = 0x7f0d01c9;

    public static int rest_offer_no = 0x7f0d01ca;

    public static int rest_offer_q = 0x7f0d01cb;

    public static int rest_offer_yes = 0x7f0d01cc;

    public static int rest_on_toast = 0x7f0d01cd;

    public static int rest_started = 0x7f0d01ce;

    public static int rest_target = 0x7f0d01cf;

    public static int rest_title = 0x7f0d01d0;

    public static int resume = 0x7f0d01d1;

    public static int resume_aria = 0x7f0d01d2;

    public static int rev_no_time = 0x7f0d01d3;

    public static int rev_title = 0x7f0d01d4;

    public static int rev_week_other = 0x7f0d01d5;

    public static int row_break = 0x7f0d01d6;

    public static int row_more = 0x7f0d01d7;

    public static int row_more_for = 0x7f0d01d8;

    public static int row_paused = 0x7f0d01d9;

    public static int row_to_front = 0x7f0d01da;

    public static int rv_ai_tag = 0x7f0d01db;

    public static int rv_big = 0x7f0d01dc;

    public static int rv_big_hint = 0x7f0d01dd;

    public static int rv_by_ai = 0x7f0d01de;

    public static int rv_by_edit = 0x7f0d01df;

    public static int rv_by_other = 0x7f0d01e0;

    public static int rv_by_unknown = 0x7f0d01e1;

    public static int rv_by_unsaved = 0x7f0d01e2;

    public static int rv_by_version = 0x7f0d01e3;

    public static int rv_by_you = 0x7f0d01e4;

    public static int rv_day_work = 0x7f0d01e5;

    public static int rv_last_plan = 0x7f0d01e6;

    public static int rv_plan = 0x7f0d01e7;

    public static int rv_plan_ph = 0x7f0d01e8;

    public static int rv_ref = 0x7f0d01e9;

    public static int rv_save = 0x7f0d01ea;

    public static int rv_saved = 0x7f0d01eb;

    public static int rv_toast = 0x7f0d01ec;

    public static int rv_versions_note = 0x7f0d01ed;

    public static int rv_win = 0x7f0d01ee;

    public static int rv_win_hint = 0x7f0d01ef;

    public static int rw_today = 0x7f0d01f0;

    public static int rw_tomorrow = 0x7f0d01f1;

    public static int scan_bad = 0x7f0d01f2;

    public static int scan_prompt = 0x7f0d01f3;

    public static int set_appearance = 0x7f0d01f5;

    public static int set_pill = 0x7f0d01f6;

    public static int set_pill_hint = 0x7f0d01f7;

    public static int set_server = 0x7f0d01f8;

    public static int set_server_change = 0x7f0d01f9;

    public static int set_server_demo = 0x7f0d01fa;

    public static int set_untimed = 0x7f0d01fb;

    public static int signed_out = 0x7f0d01fc;

    public static int sort = 0x7f0d01fd;

    public static int sq_collapsed = 0x7f0d01fe;

    public static int sq_done = 0x7f0d01ff;

    public static int sq_expanded = 0x7f0d0200;

    public static int sq_parked = 0x7f0d0201;

    public static int sq_running = 0x7f0d0202;

    public static int sq_todo = 0x7f0d0203;

    public static int st_auto = 0x7f0d0204;

    public static int st_done = 0x7f0d0205;

    public static int st_focus = 0x7f0d0206;

    public static int st_logged = 0x7f0d0207;

    public static int st_pomo = 0x7f0d0208;

    public static int st_rest = 0x7f0d0209;

    public static int st_sess = 0x7f0d020a;

    public static int st_work_sub = 0x7f0d020b;

    public static int st_work_sub_pomo = 0x7f0d020c;

    public static int stale_at = 0x7f0d020d;

    public static int stale_none = 0x7f0d020e;

    public static int start_one = 0x7f0d020f;

    public static int start_options = 0x7f0d0210;

    public static int start_pomo = 0x7f0d0211;

    public static int started = 0x7f0d0212;

    public static int started_alongside = 0x7f0d0213;

    public static int sub_goes_on = 0x7f0d0218;

    public static int sub_pauses = 0x7f0d0219;

    public static int swipe_del = 0x7f0d021a;

    public static int swipe_del_aria = 0x7f0d021b;

    public static int sync_already_recorded = 0x7f0d021d;

    public static int sync_cycle = 0x7f0d021e;

    public static int sync_deleted = 0x7f0d021f;

    public static int sync_late_start = 0x7f0d0220;

    public static int sync_not_found = 0x7f0d0221;

    public static int sync_not_running = 0x7f0d0222;

    public static int sync_not_running_undo = 0x7f0d0223;

    public static int sync_not_undoable = 0x7f0d0224;

    public static int sync_note_merged = 0x7f0d0225;

    public static int sync_phase_moved_on = 0x7f0d0226;

    public static int sync_rejected = 0x7f0d0227;

    public static int sync_start_undone = 0x7f0d0228;

    public static int sync_superseded = 0x7f0d0229;

    public static int sync_unsynced = 0x7f0d022a;

    public static int tab_farm = 0x7f0d022c;

    public static int tab_more = 0x7f0d022d;

    public static int tab_review = 0x7f0d022e;

    public static int tab_schedule = 0x7f0d022f;

    public static int target_of = 0x7f0d0230;

    public static int theme_dark = 0x7f0d0232;

    public static int theme_light = 0x7f0d0233;

    public static int theme_system = 0x7f0d0234;

    public static int time_clear = 0x7f0d0235;

    public static int timing = 0x7f0d0236;

    public static int to_front = 0x7f0d0237;

    public static int undated_line = 0x7f0d023a;

    public static int undo = 0x7f0d023b;

    public static int undo_ask = 0x7f0d023c;

    public static int undo_drop = 0x7f0d023d;

    public static int undo_keep = 0x7f0d023e;

    public static int undo_start = 0x7f0d023f;

    public static int undo_sub = 0x7f0d0240;

    public static int untimed_none = 0x7f0d0241;

    public static int untimed_rest = 0x7f0d0242;

    public static int untimed_save_fail = 0x7f0d0243;

    public static int upd_allow = 0x7f0d0244;

    public static int upd_gone = 0x7f0d0245;

    public static int upd_install = 0x7f0d0246;

    public static int upd_no_installer = 0x7f0d0247;

    public static int upd_ready = 0x7f0d0248;

    public static int upd_tap = 0x7f0d0249;

    public static int usage_empty = 0x7f0d024a;

    public static int usage_in_use = 0x7f0d024b;

    public static int usage_in_use_hint = 0x7f0d024c;

    public static int usage_last_upload = 0x7f0d024d;

    public static int usage_lead = 0x7f0d024e;

    public static int usage_need_body = 0x7f0d024f;

    public static int usage_need_steps = 0x7f0d0250;

    public static int usage_need_title = 0x7f0d0251;

    public static int usage_never_uploaded = 0x7f0d0252;

    public static int usage_open_settings = 0x7f0d0253;

    public static int usage_restricted = 0x7f0d0254;

    public static int usage_restricted_go = 0x7f0d0255;

    public static int usage_row_aria = 0x7f0d0256;

    public static int usage_title = 0x7f0d0257;

    public static int usage_total = 0x7f0d0258;

    public static int usage_upload = 0x7f0d0259;

    public static int usage_upload_hint = 0x7f0d025a;

    public static int view_day = 0x7f0d025b;

    public static int view_month = 0x7f0d025c;

    public static int view_week = 0x7f0d025d;

    public static int views = 0x7f0d025e;

    public static int week_hint = 0x7f0d025f;

    public static int where_time = 0x7f0d0260;

    public static int ct_bind = 0x7f0d0261;

    public static int ct_code_hint = 0x7f0d0262;

    public static int ct_confirm = 0x7f0d0263;

    public static int ct_email = 0x7f0d0264;

    public static int ct_email_hint = 0x7f0d0265;

    public static int ct_err_expired = 0x7f0d0266;

    public static int ct_err_format = 0x7f0d0267;

    public static int ct_err_rate = 0x7f0d0268;

    public static int ct_err_taken = 0x7f0d0269;

    public static int ct_err_wrong = 0x7f0d026a;

    public static int ct_lead = 0x7f0d026b;

    public static int ct_none = 0x7f0d026c;

    public static int ct_phone = 0x7f0d026d;

    public static int ct_phone_hint = 0x7f0d026e;

    public static int ct_send = 0x7f0d026f;

    public static int ct_title = 0x7f0d0270;

    public static int ct_unbind = 0x7f0d0271;

    public static int nav_grid = 0x7f0d0272;

    public static int nav_list = 0x7f0d0273;

    public static int next_three = 0x7f0d0274;

    public static int prev_three = 0x7f0d0275;

    public static int rep_added_offline = 0x7f0d0276;

    public static int rule_rem_at = 0x7f0d0277;

    public static int rule_rem_change = 0x7f0d0278;

    public static int rule_rem_note = 0x7f0d0279;

    public static int rule_rem_pick = 0x7f0d027a;

    public static int rule_rem_type = 0x7f0d027b;

    public static int scan_failed = 0x7f0d027c;

    public static int sync_device_removed = 0x7f0d027d;

    public static int sync_expired_signed_out = 0x7f0d027e;

    public static int tg_cleared_time = 0x7f0d027f;

    public static int tg_moved_time = 0x7f0d0280;

    public static int tg_resized = 0x7f0d0281;

    public static int view_three = 0x7f0d0282;

    private string() {
    }
  }

  public static final class style {

    public static int Theme_Today = 0x7f0e000a;

    public static int Theme_Today_DatePicker_Dark = 0x7f0e000b;

    public static int Theme_Today_DatePicker_Light = 0x7f0e000c;

    private style() {
    }
  }

  public static final class xml {

    public static int data_extraction_rules = 0x7f100000;

    public static int network_security_config = 0x7f100001;

    public static int update_paths = 0x7f100002;

    private xml() {
    }
  }
}
