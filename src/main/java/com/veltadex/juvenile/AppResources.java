/*
 * Holds the integer ids that name views in the application's layouts, as public static final
 * constants grouped in the nested ViewIds class and read as AppResources.ViewIds.name without any
 * instance. The code declares no methods and holds no mutable state: callers only read these
 * values and pass them to view lookups. The 534 ids run from 2131296256 up to 2131296789, each
 * field exactly one above the field before it, so the field at zero-based position n holds
 * 2131296256 + n. Every initializer is a constant expression, so the compiler copies the numbers
 * into each class that reads them instead of loading them from here at run time.
 */
package com.veltadex.juvenile;

/**
 * Resource ids of the application.
 */
public final class AppResources
{
    /**
     * View ids, usable with findViewById(int).
     */
    public static final class ViewIds
    {
        /**
         * ALT sits at position 0 and holds the base value 2131296256, from which every later field
         * counts up by one. A value that lies inside 2131296256..2131296789 therefore maps back to
         * its field at position value minus 2131296256; for example 2131296257 minus the base
         * gives 1, which is CTRL.
         */
        public static final int ALT = 2131296256;
        public static final int CTRL = 2131296257;
        public static final int FUNCTION = 2131296258;
        public static final int FixedBehind = 2131296259;
        public static final int FixedFront = 2131296260;
        public static final int META = 2131296261;
        public static final int MatchLayout = 2131296262;
        /**
         * A worked check of the position rule: SHIFT is the eighth field, position 7, and
         * 2131296256 + 7 gives 2131296263, the value written here. The name's case plays no part
         * in the number; only its place in the sequence does.
         */
        public static final int SHIFT = 2131296263;
        public static final int SYM = 2131296264;
        public static final int Scale = 2131296265;
        public static final int Translate = 2131296266;
        /**
         * accelerate is the first lowercase name and holds 2131296267, position 11, straight after
         * Translate at 2131296266. The uppercase-initial names above take no separate range of
         * values; they simply fill positions 0 through 10 of the same run.
         */
        public static final int accelerate = 2131296267;
        public static final int action = 2131296268;
        public static final int actionContainer = 2131296269;
        /**
         * action_bar (2131296270) follows actionContainer (2131296269) here, since 'C' has a lower
         * character code than '_'. Any added field needs a value no other field holds: two views
         * sharing one id could not be told apart by findViewById(int), which hands back a single
         * view per call.
         */
        public static final int action_bar = 2131296270;
        public static final int action_bar_activity_content = 2131296271;
        public static final int action_bar_container = 2131296272;
        public static final int action_bar_root = 2131296273;
        public static final int action_bar_spinner = 2131296274;
        public static final int action_bar_subtitle = 2131296275;
        public static final int action_bar_title = 2131296276;
        public static final int action_container = 2131296277;
        public static final int action_context_bar = 2131296278;
        public static final int action_divider = 2131296279;
        public static final int action_image = 2131296280;
        public static final int action_menu_divider = 2131296281;
        public static final int action_menu_presenter = 2131296282;
        public static final int action_mode_bar = 2131296283;
        public static final int action_mode_bar_stub = 2131296284;
        public static final int action_mode_close_button = 2131296285;
        public static final int action_text = 2131296286;
        /**
         * actionbarLayoutId is inlined as 2131296287 into every class compiled against it. Editing
         * a value here does not change already compiled callers; they keep the old number until
         * they are compiled again, so after any renumbering every class that reads these fields
         * has to be rebuilt alongside this one.
         */
        public static final int actionbarLayoutId = 2131296287;
        public static final int actions = 2131296288;
        public static final int activity_chooser_view_content = 2131296289;
        public static final int add = 2131296290;
        public static final int address = 2131296291;
        public static final int alertTitle = 2131296292;
        public static final int alignBounds = 2131296293;
        public static final int alignMargins = 2131296294;
        public static final int all = 2131296295;
        public static final int allsize_textview = 2131296296;
        public static final int always = 2131296297;
        public static final int anticipate = 2131296298;
        public static final int appBarLayout = 2131296299;
        public static final int appsize_textview = 2131296300;
        public static final int asConfigured = 2131296301;
        public static final int async = 2131296302;
        public static final int authorAvatarView = 2131296303;
        public static final int authorContainer = 2131296304;
        /**
         * authorName (2131296305) and authorNameView (2131296306) differ by only one and have
         * nearly the same name. Passing the wrong one still compiles, since both are plain ints,
         * but the lookup then targets a different view, or returns null if the searched hierarchy
         * has no view with that id.
         */
        public static final int authorName = 2131296305;
        public static final int authorNameView = 2131296306;
        public static final int authorRankContainer = 2131296307;
        public static final int auto = 2131296308;
        public static final int avatar = 2131296309;
        public static final int avatarBadge = 2131296310;
        public static final int avatarBorder = 2131296311;
        public static final int avatarContainer = 2131296312;
        public static final int back = 2131296313;
        public static final int background = 2131296314;
        public static final int badge = 2131296315;
        public static final int barrier = 2131296316;
        public static final int baseline = 2131296317;
        public static final int beginning = 2131296318;
        public static final int big_pic = 2131296319;
        public static final int blocking = 2131296320;
        public static final int bottom = 2131296321;
        public static final int bottomBarrier = 2131296322;
        public static final int bottomMask = 2131296323;
        public static final int bounce = 2131296324;
        public static final int buttonPanel = 2131296325;
        public static final int cancel = 2131296326;
        public static final int cancel_bg = 2131296327;
        public static final int cancel_imageview = 2131296328;
        public static final int captcha = 2131296329;
        public static final int cardBackground = 2131296330;
        public static final int cardCheckBox = 2131296331;
        public static final int cardTitle = 2131296332;
        public static final int cardView = 2131296333;
        /**
         * Each field is a constant expression, so it can serve as a case label in a switch over a
         * view id. The values are all distinct, so a switch with cases for, say, center
         * (2131296334) and container (2131296358) compiles; two fields holding the same number
         * would make such a switch fail with a duplicate case label.
         */
        public static final int center = 2131296334;
        public static final int center_horizontal = 2131296335;
        public static final int center_vertical = 2131296336;
        public static final int chains = 2131296337;
        public static final int checkbox = 2131296338;
        public static final int childPager = 2131296339;
        public static final int chronometer = 2131296340;
        public static final int city = 2131296341;
        public static final int clearPosterKey = 2131296342;
        public static final int clearSettings = 2131296343;
        public static final int clip_horizontal = 2131296344;
        public static final int clip_vertical = 2131296345;
        public static final int close = 2131296346;
        public static final int code = 2131296347;
        public static final int collapseActionView = 2131296348;
        public static final int collectContainer = 2131296349;
        public static final int collectCountView = 2131296350;
        public static final int collectView = 2131296351;
        public static final int column = 2131296352;
        public static final int column_reverse = 2131296353;
        public static final int completeLayout = 2131296354;
        public static final int configDetail = 2131296355;
        public static final int configGroup = 2131296356;
        public static final int confirm = 2131296357;
        /**
         * A mid-list check of the position rule: container is at position 102, and 2131296256 +
         * 102 gives 2131296358, the value written here. The same sum gives the value of any field
         * from its position.
         */
        public static final int container = 2131296358;
        public static final int content = 2131296359;
        public static final int contentContainer = 2131296360;
        public static final int contentHolder = 2131296361;
        public static final int contentPanel = 2131296362;
        public static final int content_layout = 2131296363;
        public static final int content_textview = 2131296364;
        public static final int contract = 2131296365;
        public static final int coordinator = 2131296366;
        public static final int cos = 2131296367;
        public static final int cover = 2131296368;
        public static final int cursor = 2131296369;
        public static final int custom = 2131296370;
        public static final int customPanel = 2131296371;
        public static final int decelerate = 2131296372;
        public static final int decor_content_parent = 2131296373;
        public static final int default_activity_button = 2131296374;
        public static final int deltaRelative = 2131296375;
        public static final int description = 2131296376;
        public static final int design_bottom_sheet = 2131296377;
        public static final int design_menu_item_action_area = 2131296378;
        public static final int design_menu_item_action_area_stub = 2131296379;
        public static final int design_menu_item_text = 2131296380;
        public static final int design_navigation_view = 2131296381;
        public static final int dimensions = 2131296382;
        public static final int direct = 2131296383;
        public static final int disableHome = 2131296384;
        public static final int disabledMask = 2131296385;
        public static final int discoveryList = 2131296386;
        public static final int divider = 2131296387;
        /**
         * Holding an id here does not make any layout contain a view with it. findViewById(int)
         * returns null when the searched hierarchy has no view carrying download_info_progress
         * (2131296388), so a caller reading from a layout that lacks this view gets null and must
         * handle it before using the result.
         */
        public static final int download_info_progress = 2131296388;
        public static final int dragDown = 2131296389;
        public static final int dragLeft = 2131296390;
        public static final int dragRight = 2131296391;
        public static final int dragUp = 2131296392;
        public static final int easeIn = 2131296393;
        public static final int easeInOut = 2131296394;
        public static final int easeOut = 2131296395;
        public static final int editNickname = 2131296396;
        public static final int edit_query = 2131296397;
        public static final int emptyHint = 2131296398;
        public static final int end = 2131296399;
        public static final int enterAlways = 2131296400;
        public static final int enterAlwaysCollapsed = 2131296401;
        public static final int eventBanner = 2131296402;
        public static final int eventEntrance = 2131296403;
        public static final int exitUntilCollapsed = 2131296404;
        public static final int expand_activities_button = 2131296405;
        public static final int expanded_menu = 2131296406;
        public static final int fadeGroup = 2131296407;
        public static final int fansContainer = 2131296408;
        public static final int fansCount = 2131296409;
        public static final int fastSelect = 2131296410;
        public static final int feedbackContainer = 2131296411;
        public static final int feedbackText = 2131296412;
        public static final int fill = 2131296413;
        public static final int fill_horizontal = 2131296414;
        public static final int fill_vertical = 2131296415;
        public static final int filled = 2131296416;
        public static final int fixed = 2131296417;
        public static final int fixedTabLayout = 2131296418;
        public static final int flex_end = 2131296419;
        public static final int flex_start = 2131296420;
        public static final int flip = 2131296421;
        public static final int follow = 2131296422;
        public static final int followAll = 2131296423;
        public static final int followArrow = 2131296424;
        public static final int followAuthorBtn = 2131296425;
        public static final int followContainer = 2131296426;
        public static final int followLabel = 2131296427;
        public static final int followList = 2131296428;
        public static final int followText = 2131296429;
        public static final int forever = 2131296430;
        public static final int form = 2131296431;
        public static final int fullWebView = 2131296432;
        public static final int gender = 2131296433;
        public static final int getCaptcha = 2131296434;
        public static final int getCode = 2131296435;
        public static final int getVoiceCaptcha = 2131296436;
        public static final int ghost_view = 2131296437;
        public static final int glide_custom_view_target_tag = 2131296438;
        /**
         * gone is a view id, 2131296439, not the platform visibility constant View.GONE, which is
         * 8. View.setVisibility(int) takes the constants VISIBLE (0), INVISIBLE (4) and GONE (8);
         * an int from this class is a view id and does not match any of those values.
         */
        public static final int gone = 2131296439;
        public static final int group_divider = 2131296440;
        public static final int groups = 2131296441;
        public static final int guideline = 2131296442;
        public static final int header = 2131296443;
        public static final int headerBackground = 2131296444;
        public static final int helpImage = 2131296445;
        public static final int hint = 2131296446;
        public static final int hintAction = 2131296447;
        public static final int hintInput = 2131296448;
        public static final int hintText = 2131296449;
        public static final int hms_message_text = 2131296450;
        public static final int hms_progress_bar = 2131296451;
        public static final int hms_progress_text = 2131296452;
        public static final int home = 2131296453;
        public static final int homeAsUp = 2131296454;
        /**
         * horizontal holds the id 2131296455 and vertical further down holds 2131296768. Neither
         * equals the orientation constants LinearLayout.HORIZONTAL (0) or LinearLayout.VERTICAL
         * (1), so these fields look views up by id and do not set a layout direction.
         */
        public static final int horizontal = 2131296455;
        public static final int icon = 2131296456;
        public static final int icon_group = 2131296457;
        public static final int ifRoom = 2131296458;
        public static final int image = 2131296459;
        public static final int image_view_crop = 2131296460;
        public static final int image_view_logo = 2131296461;
        public static final int image_view_state_aspect_ratio = 2131296462;
        public static final int image_view_state_rotate = 2131296463;
        public static final int image_view_state_scale = 2131296464;
        public static final int imgRichpushBtnBack = 2131296465;
        public static final int imgView = 2131296466;
        public static final int indicator = 2131296467;
        public static final int indicatorContainer = 2131296468;
        public static final int indicatorEven = 2131296469;
        public static final int indicatorOdd = 2131296470;
        public static final int info = 2131296471;
        public static final int infoContainer = 2131296472;
        public static final int infoDivider = 2131296473;
        public static final int infoRootLayout = 2131296474;
        public static final int inventory = 2131296475;
        public static final int invisible = 2131296476;
        public static final int isFollowed = 2131296477;
        public static final int italic = 2131296478;
        public static final int itemContainer = 2131296479;
        public static final int itemList = 2131296480;
        public static final int itemSwitch = 2131296481;
        public static final int item_touch_helper_previous_elevation = 2131296482;
        public static final int jpushInfo = 2131296483;
        public static final int jumpToEnd = 2131296484;
        public static final int jumpToStart = 2131296485;
        public static final int label = 2131296486;
        public static final int labelAuthor = 2131296487;
        public static final int labelAuthorRank = 2131296488;
        public static final int labelCaptcha = 2131296489;
        public static final int labelContainer = 2131296490;
        public static final int labelCost = 2131296491;
        public static final int labelFeedback = 2131296492;
        public static final int labelMobile = 2131296493;
        public static final int labelPoint = 2131296494;
        public static final int labelSetting = 2131296495;
        public static final int labelText = 2131296496;
        public static final int labelTitle = 2131296497;
        public static final int labelVideo = 2131296498;
        public static final int labelVideoRank = 2131296499;
        public static final int labeled = 2131296500;
        public static final int largeLabel = 2131296501;
        public static final int layout_aspect_ratio = 2131296502;
        public static final int layout_rotate_wheel = 2131296503;
        public static final int layout_scale_wheel = 2131296504;
        /**
         * left (2131296505), like right, top, bottom, start and end, is an id and not a gravity
         * flag; Gravity.LEFT, for instance, is 3. Passing this field where a gravity is expected
         * compiles, because both are int, but the number means something else to that method.
         */
        public static final int left = 2131296505;
        public static final int like = 2131296506;
        public static final int likeContainer = 2131296507;
        public static final int likeCount = 2131296508;
        /**
         * line1 (2131296509) and line3 (2131296510) are consecutive although no line2 field
         * exists. The trailing digits in a name have no link to its value; only the field's place
         * in the sequence sets the number it holds.
         */
        public static final int line1 = 2131296509;
        public static final int line3 = 2131296510;
        public static final int linear = 2131296511;
        public static final int linear_buttons = 2131296512;
        public static final int linear_icons = 2131296513;
        public static final int listMode = 2131296514;
        public static final int list_item = 2131296515;
        public static final int loadingView = 2131296516;
        public static final int logOut = 2131296517;
        public static final int login = 2131296518;
        public static final int loginHint = 2131296519;
        public static final int loginHintButton = 2131296520;
        public static final int loginHintImage = 2131296521;
        public static final int loginHintNickname = 2131296522;
        public static final int loginHintText = 2131296523;
        public static final int loginWechat = 2131296524;
        public static final int logo = 2131296525;
        public static final int lottie_layer_name = 2131296526;
        public static final int main = 2131296527;
        public static final int mask = 2131296528;
        public static final int masked = 2131296529;
        /**
         * max is an ordinary id, 2131296530, and has no link to Integer.MAX_VALUE, 2147483647. The
         * largest id here, 2131296789, leaves 16186858 of headroom below that limit, so adding
         * more than 16186858 to it overflows and wraps round to a negative int.
         */
        public static final int max = 2131296530;
        public static final int menu = 2131296531;
        public static final int menuContainer = 2131296532;
        public static final int menuMask = 2131296533;
        public static final int menu_crop = 2131296534;
        public static final int menu_loader = 2131296535;
        public static final int message = 2131296536;
        public static final int middle = 2131296537;
        public static final int mini = 2131296538;
        public static final int mobileContainer = 2131296539;
        public static final int mobileNumber = 2131296540;
        public static final int mtrl_child_content_container = 2131296541;
        public static final int mtrl_internal_children_alpha_tag = 2131296542;
        public static final int multiply = 2131296543;
        public static final int name = 2131296544;
        public static final int name_layout = 2131296545;
        public static final int name_textview = 2131296546;
        public static final int navigate = 2131296547;
        public static final int navigateText = 2131296548;
        public static final int navigation_header_container = 2131296549;
        public static final int never = 2131296550;
        public static final int nickname = 2131296551;
        /**
         * none holds 2131296552, a positive id, and does not mean "no id". The platform marks a
         * view without an id with View.NO_ID, which is -1; every value in this class is positive,
         * so none of them can be mistaken for that marker.
         */
        public static final int none = 2131296552;
        public static final int normal = 2131296553;
        public static final int notification7Day = 2131296554;
        public static final int notification_background = 2131296555;
        public static final int notification_main_column = 2131296556;
        public static final int notification_main_column_container = 2131296557;
        public static final int notification_test = 2131296558;
        public static final int nowrap = 2131296559;
        public static final int order = 2131296560;
        public static final int orderList = 2131296561;
        public static final int outline = 2131296562;
        public static final int packed = 2131296563;
        public static final int pageTitle = 2131296564;
        public static final int parallax = 2131296565;
        public static final int parent = 2131296566;
        public static final int parentPanel = 2131296567;
        public static final int parentRelative = 2131296568;
        public static final int parent_matrix = 2131296569;
        public static final int path = 2131296570;
        public static final int pathRelative = 2131296571;
        public static final int pauseIndicator = 2131296572;
        public static final int percent = 2131296573;
        public static final int phone = 2131296574;
        public static final int pin = 2131296575;
        public static final int point = 2131296576;
        public static final int pointArrow = 2131296577;
        public static final int pointContainer = 2131296578;
        public static final int pointLabel = 2131296579;
        public static final int pointText = 2131296580;
        public static final int popLayoutId = 2131296581;
        public static final int position = 2131296582;
        public static final int poster = 2131296583;
        public static final int price = 2131296584;
        public static final int primaryContainer = 2131296585;
        public static final int progress = 2131296586;
        public static final int progressBar = 2131296587;
        public static final int progressView = 2131296588;
        public static final int progress_circular = 2131296589;
        public static final int progress_horizontal = 2131296590;
        public static final int province = 2131296591;
        public static final int pushPrograssBar = 2131296592;
        public static final int qqShare = 2131296593;
        public static final int questionCover = 2131296594;
        public static final int questionLayout = 2131296595;
        public static final int quizGuide = 2131296596;
        /**
         * These values lie far outside -128..127, the range Integer.valueOf must cache, so boxing
         * radio (2131296597) twice may yield two different Integer objects. Comparing boxed ids
         * with == can then be false even for equal numbers; equals, or comparing the unboxed ints,
         * gives the expected answer.
         */
        public static final int radio = 2131296597;
        public static final int rankContainer = 2131296598;
        public static final int rectangles = 2131296599;
        public static final int recyclerView = 2131296600;
        public static final int redeem = 2131296601;
        public static final int refreshLayout = 2131296602;
        public static final int replay = 2131296603;
        public static final int reselect = 2131296604;
        public static final int reselectLayout = 2131296605;
        public static final int resetGuides = 2131296606;
        public static final int resetNotificationKeys = 2131296607;
        public static final int resetQuizGuide = 2131296608;
        public static final int resetSplashLogin = 2131296609;
        public static final int restart = 2131296610;
        public static final int reverse = 2131296611;
        public static final int reverseSawtooth = 2131296612;
        public static final int right = 2131296613;
        public static final int right_btn = 2131296614;
        public static final int right_icon = 2131296615;
        public static final int right_side = 2131296616;
        public static final int rlRichpushTitleBar = 2131296617;
        public static final int rootView = 2131296618;
        public static final int rotate_scroll_wheel = 2131296619;
        public static final int row = 2131296620;
        public static final int row_reverse = 2131296621;
        public static final int save_image_matrix = 2131296622;
        public static final int save_non_transition_alpha = 2131296623;
        public static final int save_scale_type = 2131296624;
        public static final int sawtooth = 2131296625;
        public static final int scale_scroll_wheel = 2131296626;
        public static final int screen = 2131296627;
        public static final int scroll = 2131296628;
        public static final int scrollIndicatorDown = 2131296629;
        public static final int scrollIndicatorUp = 2131296630;
        public static final int scrollView = 2131296631;
        public static final int scroll_layout = 2131296632;
        public static final int scrollable = 2131296633;
        public static final int search_badge = 2131296634;
        public static final int search_bar = 2131296635;
        public static final int search_button = 2131296636;
        public static final int search_close_btn = 2131296637;
        public static final int search_edit_frame = 2131296638;
        public static final int search_go_btn = 2131296639;
        public static final int search_mag_icon = 2131296640;
        public static final int search_plate = 2131296641;
        public static final int search_src_text = 2131296642;
        public static final int search_voice_btn = 2131296643;
        public static final int seekBar = 2131296644;
        public static final int select_dialog_listview = 2131296645;
        public static final int selected = 2131296646;
        public static final int settingsContainer = 2131296647;
        public static final int settingsText = 2131296648;
        public static final int shareContainer = 2131296649;
        public static final int shareCount = 2131296650;
        public static final int shareMoment = 2131296651;
        public static final int shareQQ = 2131296652;
        public static final int shareQZone = 2131296653;
        public static final int shareView = 2131296654;
        public static final int shareWechat = 2131296655;
        public static final int shortcut = 2131296656;
        public static final int showCustom = 2131296657;
        public static final int showHome = 2131296658;
        public static final int showMobile = 2131296659;
        public static final int showTitle = 2131296660;
        public static final int sin = 2131296661;
        public static final int size_layout = 2131296662;
        /**
         * Every id here is above Short.MAX_VALUE (32767) and above the largest char value (65535),
         * so a narrowing cast to short or char drops the high bits. Stored in such a field, skip
         * (2131296663) could not be read back as the same id; the values need int or long.
         */
        public static final int skip = 2131296663;
        public static final int smallLabel = 2131296664;
        public static final int small_btn = 2131296665;
        public static final int smallicon = 2131296666;
        public static final int snackbar_action = 2131296667;
        public static final int snackbar_text = 2131296668;
        public static final int snap = 2131296669;
        public static final int snapMargins = 2131296670;
        public static final int space_around = 2131296671;
        public static final int space_between = 2131296672;
        public static final int space_evenly = 2131296673;
        public static final int spacer = 2131296674;
        public static final int splashBackground = 2131296675;
        public static final int splashLogo = 2131296676;
        public static final int splashRootView = 2131296677;
        public static final int splashSlogan = 2131296678;
        public static final int spline = 2131296679;
        public static final int split_action_bar = 2131296680;
        public static final int spread = 2131296681;
        public static final int spread_inside = 2131296682;
        public static final int square = 2131296683;
        public static final int src_atop = 2131296684;
        public static final int src_in = 2131296685;
        public static final int src_over = 2131296686;
        public static final int standard = 2131296687;
        public static final int start = 2131296688;
        public static final int startHorizontal = 2131296689;
        public static final int startVertical = 2131296690;
        public static final int state_aspect_ratio = 2131296691;
        public static final int state_rotate = 2131296692;
        public static final int state_scale = 2131296693;
        public static final int status_bar_latest_event_content = 2131296694;
        public static final int storyList = 2131296695;
        public static final int storyTitle = 2131296696;
        public static final int storyVideoList = 2131296697;
        public static final int storyVideoView = 2131296698;
        public static final int stretch = 2131296699;
        public static final int submenuarrow = 2131296700;
        public static final int submit = 2131296701;
        public static final int submit_area = 2131296702;
        public static final int supportContainer = 2131296703;
        public static final int supportCountView = 2131296704;
        public static final int supportView = 2131296705;
        public static final int tabLayout = 2131296706;
        public static final int tabMode = 2131296707;
        public static final int tagContainer = 2131296708;
        public static final int tag_transition_group = 2131296709;
        public static final int tag_unhandled_key_event_manager = 2131296710;
        public static final int tag_unhandled_key_listeners = 2131296711;
        /**
         * text (2131296712) and text2 (2131296713) differ by one only because of their places in
         * the list. A caller cannot derive one from the other by reading the name, and code that
         * adds 1 to a view id to reach a related view depends on this ordering.
         */
        public static final int text = 2131296712;
        public static final int text2 = 2131296713;
        public static final int textSpacerNoButtons = 2131296714;
        public static final int textSpacerNoTitle = 2131296715;
        public static final int textStart = 2131296716;
        public static final int text_input_password_toggle = 2131296717;
        public static final int text_view_rotate = 2131296718;
        public static final int text_view_scale = 2131296719;
        public static final int textinput_counter = 2131296720;
        public static final int textinput_error = 2131296721;
        public static final int textinput_helper_text = 2131296722;
        public static final int third_app_dl_progress_text = 2131296723;
        public static final int third_app_dl_progressbar = 2131296724;
        public static final int third_app_warn_text = 2131296725;
        public static final int time = 2131296726;
        public static final int title = 2131296727;
        public static final int titleDividerNoCustom = 2131296728;
        public static final int titleFade = 2131296729;
        public static final int title_template = 2131296730;
        public static final int toAuthor = 2131296731;
        public static final int toHome = 2131296732;
        public static final int toLogin = 2131296733;
        public static final int toMain = 2131296734;
        public static final int toQuizDebug = 2131296735;
        public static final int toSingletonStory = 2131296736;
        public static final int toggle = 2131296737;
        public static final int toolbar = 2131296738;
        public static final int toolbarBack = 2131296739;
        public static final int toolbarContainer = 2131296740;
        public static final int toolbar_title = 2131296741;
        public static final int top = 2131296742;
        public static final int topPanel = 2131296743;
        public static final int touch_outside = 2131296744;
        public static final int transitionToEnd = 2131296745;
        public static final int transitionToStart = 2131296746;
        /**
         * transition_current_scene opens a run of five transition fields, holding 2131296747
         * through 2131296751. The blank lines between some of them leave the sequence unchanged:
         * each still holds one more than the field before it.
         */
        public static final int transition_current_scene = 2131296747;

        public static final int transition_layout_save = 2131296748;

        public static final int transition_position = 2131296749;

        public static final int transition_scene_layoutid_cache = 2131296750;

        public static final int transition_transform = 2131296751;
        public static final int trend = 2131296752;
        public static final int triangle = 2131296753;
        public static final int tvRichpushTitle = 2131296754;
        public static final int ucrop = 2131296755;
        public static final int ucrop_frame = 2131296756;
        public static final int ucrop_photobox = 2131296757;
        public static final int uniform = 2131296758;
        public static final int unlabeled = 2131296759;
        public static final int up = 2131296760;
        public static final int useLogo = 2131296761;
        public static final int verifyGroup = 2131296762;
        public static final int verifyIcon = 2131296763;
        public static final int verifyInfo = 2131296764;
        public static final int version = 2131296765;
        public static final int version_layout = 2131296766;
        public static final int version_textview = 2131296767;
        public static final int vertical = 2131296768;
        public static final int videoContainer = 2131296769;
        public static final int videoCount = 2131296770;
        public static final int videoDebugInfo = 2131296771;
        public static final int videoRankContainer = 2131296772;
        public static final int videoThumbImage = 2131296773;
        public static final int videoView = 2131296774;
        public static final int viewPager = 2131296775;
        public static final int view_offset_helper = 2131296776;
        public static final int view_overlay = 2131296777;
        /**
         * Values rise with position from start to end, so sorting any set of these ids numerically
         * puts them in the same order as their fields here; visible (2131296778) sorts just after
         * viewPager (2131296775), view_offset_helper and view_overlay, as in this list.
         */
        public static final int visible = 2131296778;
        public static final int voiceCaptchaContainer = 2131296779;
        public static final int webView = 2131296780;
        public static final int withText = 2131296781;
        public static final int wrap = 2131296782;
        public static final int wrap_content = 2131296783;
        public static final int wrap_reverse = 2131296784;
        public static final int wrapper_controls = 2131296785;
        public static final int wrapper_reset_rotate = 2131296786;
        public static final int wrapper_rotate_by_angle = 2131296787;
        public static final int wrapper_states = 2131296788;
        /**
         * wvPopwin is the last field, at position 533, and holds 2131296789. The span from
         * 2131296256 to 2131296789 covers exactly 534 values, the same as the number of fields, so
         * the run has no gaps and no repeats; the next free value after it is 2131296790.
         */
        public static final int wvPopwin = 2131296789;
    }
}
