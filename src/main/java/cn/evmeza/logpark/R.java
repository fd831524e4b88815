package cn.evmeza.logpark;

/**
 * Wrapper class for resource identifiers.
 */
@SuppressWarnings({"deprecation"})
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;
    public static int camera_scan_navigation_bar_color = 0x7f05005f;
    public static int camera_scan_status_bar_color = 0x7f050060;
    public static int purple_200 = 0x7f05032d;
    public static int purple_500 = 0x7f05032e;
    public static int purple_700 = 0x7f05032f;
    public static int status_bar_color = 0x7f050337;
    public static int teal_200 = 0x7f05033e;
    public static int teal_700 = 0x7f05033f;
    public static int transparent = 0x7f050342;
    public static int white = 0x7f050343;
  }

  public static final class dimen {
    private dimen() {}

    public static int camera_scan_flashlight_margin_top = 0x7f060052;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_laser_line = 0x7f070093;
    public static int ic_play = 0x7f07009c;
    public static int ic_stop = 0x7f0700a0;
    public static int icon_flash = 0x7f0700a2;
    public static int shape_flash = 0x7f0700ec;
    public static int viewfinder_background = 0x7f0700f1;
  }

  public static final class font {
    private font() {}

    public static int dyh = 0x7f080000;
  }

  public static final class id {
    private id() {}

    public static int SelectMac = 0x7f09000c;
    public static int action_clear_all = 0x7f090038;
    public static int action_refresh = 0x7f090042;
    public static int btnAgree = 0x7f09005d;
    public static int btnNotAgree = 0x7f09005e;
    public static int btn_ai_chat = 0x7f09005f;
    public static int btn_download_models = 0x7f090061;
    public static int btn_flash = 0x7f090062;
    public static int btn_ip_ok = 0x7f090063;
    public static int btn_manually = 0x7f090064;
    public static int btn_no_car_card = 0x7f090065;
    public static int btn_return = 0x7f090066;
    public static int btn_start_recognition = 0x7f090067;
    public static int btn_stop_recognition = 0x7f090068;
    public static int btn_test_tts = 0x7f090069;
    public static int btn_test_voice = 0x7f09006a;
    public static int cb_checkbox = 0x7f09006d;
    public static int edit_ip = 0x7f0900ae;
    public static int emptyView = 0x7f0900af;
    public static int et_input_text = 0x7f0900b4;
    public static int fr_container = 0x7f0900c0;
    public static int frame_root = 0x7f0900c1;
    public static int ivFlashlight = 0x7f0900e8;
    public static int ivResult = 0x7f0900e9;
    public static int li_tip = 0x7f090100;
    public static int previewView = 0x7f090167;
    public static int printLoading = 0x7f090168;
    public static int privacyWebview = 0x7f090169;
    public static int recyclerView = 0x7f09016f;
    public static int testLoading = 0x7f0901bf;
    public static int toolbar = 0x7f0901e4;
    public static int tvFileName = 0x7f0901f0;
    public static int tvFileSize = 0x7f0901f1;
    public static int tvFileTime = 0x7f0901f2;
    public static int tv_status = 0x7f0901f3;
    public static int tv_voice_status = 0x7f0901f4;
    public static int viewfinderView = 0x7f0901ff;
  }

  public static final class layout {
    private layout() {}

    public static int activity_blue_tooth = 0x7f0c001c;
    public static int activity_camera = 0x7f0c001d;
    public static int activity_index = 0x7f0c001e;
    public static int activity_ipinput = 0x7f0c001f;
    public static int activity_log_viewer = 0x7f0c0020;
    public static int activity_voice_broadcast_test = 0x7f0c0021;
    public static int activity_voice_manager = 0x7f0c0022;
    public static int activity_wechat_qrcode = 0x7f0c0023;
    public static int blue_tooth_item_list = 0x7f0c0025;
    public static int fragment_blue_tooth = 0x7f0c003c;
    public static int item_log_file = 0x7f0c003f;
    public static int layout_privacy = 0x7f0c0040;
  }

  public static final class menu {
    private menu() {}

    public static int menu_log_viewer = 0x7f0e0001;
  }

  public static final class raw {
    private raw() {}

    public static int open_user_license = 0x7f110000;
  }

  public static final class string {
    private string() {}

    public static int align_center = 0x7f120037;
    public static int align_left = 0x7f120038;
    public static int align_right = 0x7f120039;
    public static int app_name = 0x7f12003b;
    public static int arrears_statistics = 0x7f12003f;
    public static int billing_amount = 0x7f120041;
    public static int bluetooth_address = 0x7f120048;
    public static int bluetooth_connect_permission_needed = 0x7f120049;
    public static int bluetooth_name = 0x7f12004a;
    public static int bluetooth_not_opened = 0x7f12004b;
    public static int bluetooth_scan_permission_needed = 0x7f12004c;
    public static int broadcast_test_complete = 0x7f120053;
    public static int broadcast_test_failed = 0x7f120054;
    public static int btn_ai_chat = 0x7f120055;
    public static int btn_download_models = 0x7f120056;
    public static int btn_manual_input = 0x7f120057;
    public static int btn_no_plate = 0x7f120058;
    public static int btn_start_recognition = 0x7f120059;
    public static int btn_stop_recognition = 0x7f12005a;
    public static int btn_test_broadcast = 0x7f12005b;
    public static int btn_test_voice = 0x7f12005c;
    public static int camera_guide_text = 0x7f120064;
    public static int camera_return = 0x7f120065;
    public static int check_privacy_agreement = 0x7f12006b;
    public static int copyright = 0x7f12006f;
    public static int count_unit = 0x7f120070;
    public static int currency_unit = 0x7f120071;
    public static int current_bluetooth_device = 0x7f120072;
    public static int current_mac_address = 0x7f120073;
    public static int discount_amount = 0x7f120076;
    public static int empty_data = 0x7f12007b;
    public static int empty_image_url = 0x7f12007c;
    public static int entry_time = 0x7f12007d;
    public static int exit_time = 0x7f120080;
    public static int fishing_end_time = 0x7f120084;
    public static int fishing_receipt_title = 0x7f120085;
    public static int fishing_spot_number = 0x7f120086;
    public static int fishing_start_time = 0x7f120087;
    public static int go_to_settings = 0x7f120089;
    public static int grant_permission = 0x7f12008a;
    public static int hint_input_broadcast_text = 0x7f12008c;
    public static int image_compress_empty = 0x7f120090;
    public static int image_compress_failed = 0x7f120091;
    public static int image_decode_failed = 0x7f120092;
    public static int image_encode_failed = 0x7f120093;
    public static int image_invalid = 0x7f120094;
    public static int image_param_invalid = 0x7f120095;
    public static int image_process_failed = 0x7f120096;
    public static int image_recycled = 0x7f120097;
    public static int image_rotate_failed = 0x7f120098;
    public static int image_scale_empty = 0x7f120099;
    public static int image_scale_failed = 0x7f12009a;
    public static int input_broadcast_text = 0x7f12009b;
    public static int izkc_print_test = 0x7f1200a0;
    public static int label_input_broadcast_text = 0x7f1200a1;
    public static int label_status_info = 0x7f1200a2;
    public static int later = 0x7f1200a3;
    public static int license_plate = 0x7f1200ad;
    public static int location_permission_needed_scan = 0x7f1200af;
    public static int log_management = 0x7f1200b0;
    public static int mac_empty = 0x7f1200c1;
    public static int main_slogan = 0x7f1200c2;
    public static int member_balance = 0x7f1200d9;
    public static int no_log_files = 0x7f120119;
    public static int operation_failed = 0x7f12011d;
    public static int parking_berth_number = 0x7f12011e;
    public static int parking_receipt_title = 0x7f12011f;
    public static int parking_spot = 0x7f120120;
    public static int payable_amount = 0x7f120126;
    public static int permission_denied_permanently = 0x7f120128;
    public static int permission_rationale_logs = 0x7f12012a;
    public static int permission_rationale_media = 0x7f12012b;
    public static int permission_rationale_storage = 0x7f12012c;
    public static int permission_record_granted = 0x7f12012d;
    public static int permission_record_required = 0x7f12012e;
    public static int phone_number = 0x7f120130;
    public static int prepaid_amount = 0x7f120131;
    public static int printing_status = 0x7f120133;
    public static int privacy_agree_text = 0x7f120134;
    public static int receivable_amount = 0x7f120135;
    public static int save_image_failed = 0x7f120138;
    public static int saving_image = 0x7f120139;
    public static int scan_prompt = 0x7f12013a;
    public static int scan_qrcode_to_pay = 0x7f12013b;
    public static int scanner_start_failed = 0x7f12013c;
    public static int serial_number = 0x7f120141;
    public static int start_broadcast = 0x7f120145;
    public static int start_broadcast_test = 0x7f120146;
    public static int status_loading = 0x7f120148;
    public static int status_waiting_test = 0x7f120149;
    public static int stop_scanning = 0x7f12014a;
    public static int storage_permission_needed = 0x7f12014b;
    public static int sub_slogan = 0x7f12014f;
    public static int sunmi_print_test = 0x7f120150;
    public static int supplement_amount = 0x7f120151;
    public static int test_alignment = 0x7f120152;
    public static int test_barcode = 0x7f120153;
    public static int test_bitmap = 0x7f120154;
    public static int test_complete = 0x7f120155;
    public static int test_failed = 0x7f120156;
    public static int test_print_text = 0x7f120157;
    public static int test_receipt_title = 0x7f120158;
    public static int test_success = 0x7f120159;
    public static int test_underline = 0x7f12015a;
    public static int test_welcome = 0x7f12015b;
    public static int testing_status = 0x7f12015c;
    public static int ticket_type = 0x7f12015d;
    public static int title_voice_broadcast_test = 0x7f12015e;
    public static int title_voice_manager = 0x7f12015f;
    public static int toll_collector = 0x7f120160;
    public static int total_prefix = 0x7f120161;
    public static int unknown_device = 0x7f120164;
    public static int unknown_error = 0x7f120165;
    public static int update_check_exception = 0x7f120167;
    public static int vehicle_type = 0x7f12016b;
    public static int voice_manager_usage_guide = 0x7f12016c;
    public static int voice_not_ready_permission = 0x7f12016d;
    public static int voice_ready = 0x7f12016e;
    public static int voice_test_welcome = 0x7f12016f;
    public static int warm_tips = 0x7f120170;
  }

  public static final class style {
    private style() {}

    public static int CameraScanTheme = 0x7f13011f;
    public static int toolbar_pin_style = 0x7f130470;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f150000;
    public static int data_extraction_rules = 0x7f150001;
  }
}
