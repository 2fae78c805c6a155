/*
 * Inflates the app's layouts with no parent and checks that each view the code looks up exists and
 * is an instance of the type it gets cast to. LAYOUTS holds one row per layout: the layout id,
 * then pairs of view id and expected class, with id 0 meaning the inflated root itself. The first
 * test walks those rows and names the failing layout and view in each message; the second checks
 * structure the code depends on: child order, direct parents, layout-param types, initial
 * visibility, and that one bitmap and one animation resource load. Both tests run under a plain
 * Application, so only resources are involved, with no activity.
 */
package com.soldalio.ctv.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.soldalio.ctv.mtkst2player.R;

/** Every layout inflates and holds the views the code looks up, of the types it casts them to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

    /** layout, then pairs of id and type; id 0 is the root. */
    private static final Object[][] LAYOUTS = {
        { R.layout.activity_main, R.id.rl_btn_live_tv, RelativeLayout.class, R.id.btn_live_tv, TextView.class,
                R.id.btn_more, Button.class, R.id.tab_container, LinearLayout.class, R.id.button_group, LinearLayout.class,
                R.id.sort_layout, RelativeLayout.class, R.id.device_layout, RelativeLayout.class, R.id.sort_bg, ImageView.class,
                R.id.divider0, View.class, R.id.divider4, ImageView.class, R.id.details, FrameLayout.class, R.id.title, TextView.class,
                R.id.page_setting, RelativeLayout.class, R.id.channellist, ListView.class, R.id.grid_content, GridView.class },
        { R.layout.scan_channels, R.id.set_scan_btn, RelativeLayout.class, R.id.reg_chs_btn, RelativeLayout.class,
                R.id.flag, ImageView.class, R.id.region_text, TextView.class },
        { R.layout.manual_scan, R.id.manual_scan_btn, RelativeLayout.class, R.id.spinFreq, Spinner.class,
                R.id.spinBandwidth, Spinner.class, R.id.spinFrontend, Spinner.class },
        { R.layout.channels_item, R.id.title_index, TextView.class, R.id.title, TextView.class,
                R.id.channel_info, TextView.class, R.id.sort_ctrl_btn, ImageView.class },
        { R.layout.channel_list_item, R.id.title_index, TextView.class, R.id.title, TextView.class, R.id.channel_info, TextView.class },
        { R.layout.epgex_channel_item, R.id.title, TextView.class, R.id.channel_info, TextView.class },
        { R.layout.general_grid_item_l, R.id.file_name, TextView.class, R.id.during_time, TextView.class, R.id.iv_thumbnail, ImageView.class },
        { R.layout.device_info, R.id.text_version_Number, TextView.class, R.id.extra_version_info, TextView.class,
                R.id.text1, TextView.class, R.id.text2, TextView.class },
        { R.layout.parental_ctrl, R.id.checkBoxSex, CheckBox.class, R.id.checkBoxViolence, CheckBox.class, R.id.checkBoxDrugs, CheckBox.class,
                R.id.radioAge0, RadioButton.class, R.id.radioAge18, RadioButton.class, R.id.reset_password_btn, LinearLayout.class },
        { R.layout.setup_parental_ctrl_password, R.id.editTextInputPassword, EditText.class, R.id.editTextConfirmPassword, EditText.class },
        { R.layout.input_parental_ctrl_password, R.id.editTextInputPassword, EditText.class },
        { R.layout.unblock_parental_ctrl, R.id.editTextInputPassword, EditText.class },
        { R.layout.reset_parental_ctrl_password, R.id.editTextInputCurrentPassword, EditText.class,
                R.id.editTextInputNewPassword, EditText.class, R.id.editTextConfirmNewPassword, EditText.class },
        { R.layout.more_menu, 0, RelativeLayout.class, R.id.rl_restore_default, View.class },
        { R.layout.spinner_item, 0, TextView.class },
        { R.layout.cidrop_down_item, 0, TextView.class },
        { R.layout.welcome, R.id.done_btn, Button.class, R.id.next_btn, Button.class },
        { R.layout.tuner_init, R.id.exit_button, Button.class, R.id.device_initial, TextView.class,
                R.id.init_progress, ProgressBar.class, R.id.tuner_init_container, LinearLayout.class },
        { R.layout.insert_tuner, R.id.local_mode_layout, LinearLayout.class, R.id.local_mode_text, TextView.class },
        { R.layout.connect_wifi_tuner, R.id.remind_text, TextView.class, R.id.local_mode_layout, LinearLayout.class,
                R.id.local_mode_text, TextView.class },
        { R.layout.mask_popup, 0, RelativeLayout.class },
        { R.layout.progress_dlg, 0, View.class },
        { R.layout.region_list, 0, LinearLayout.class, R.id.regionlist, ListView.class },
        { R.layout.region_item, R.id.region_name, TextView.class, R.id.region_flag_id, ImageView.class, R.id.standard_flag, ImageView.class },
        { R.layout.scan_start_ex, R.id.back_btn, RelativeLayout.class, R.id.stop_btn, RelativeLayout.class,
                R.id.scan_rep_btn, RelativeLayout.class, R.id.done_btn, RelativeLayout.class, R.id.layout3, LinearLayout.class,
                R.id.btn_layout1, LinearLayout.class, R.id.btn_layout2, LinearLayout.class, R.id.scan_progress, ProgressBar.class,
                R.id.channel_info, TextView.class, R.id.text15, TextView.class, R.id.scan_progress_container, View.class,
                R.id.llSignalCheckInfo, LinearLayout.class },
        { R.layout.playback_ctrl, 0, RelativeLayout.class, R.id.text_tc_chan_title, TextView.class, R.id.btn_tc_sound, Button.class,
                R.id.pb_sb_sound_progress, SeekBar.class, R.id.btn_tc_rec_play_pause, Button.class, R.id.btn_tc_chan_info, Button.class,
                R.id.btn_tc_pop_menu, Button.class, R.id.ctrl_setup_container, RelativeLayout.class, R.id.top_container, RelativeLayout.class,
                R.id.ctrlbar_container, LinearLayout.class, R.id.pb_bottom_container, RelativeLayout.class,
                R.id.list_ctrl_container, RelativeLayout.class, R.id.rec_layout, RelativeLayout.class, R.id.chan_info_layout, RelativeLayout.class,
                R.id.disp_layout, RelativeLayout.class, R.id.subtitle_container, RelativeLayout.class, R.id.volume_layout, RelativeLayout.class,
                R.id.layout_ctrl_bar, LinearLayout.class, R.id.text_battery, TextView.class, R.id.img_battery, ImageView.class,
                R.id.text_battery_tuner, TextView.class, R.id.img_battery_tuner, ImageView.class, R.id.img_tc_single, ImageView.class,
                R.id.bottom_margin, View.class, R.id.text_pb_time_prog, TextView.class, R.id.text_pb_time_duration, TextView.class,
                R.id.pb_sb_progress, SeekBar.class, R.id.list_ctrl_bar, ImageButton.class, R.id.list_ctrl_container_ex, RelativeLayout.class,
                R.id.list_ctrl_channels, ListView.class, R.id.btn_tc_return, View.class, R.id.btn_tc_disp, View.class,
                R.id.text_ctrl_setup_mts, View.class, R.id.text_ctrl_setup_achs, View.class, R.id.text_ctrl_setup_subtitle, View.class,
                R.id.text_ctrl_setup_hw_decoder, View.class, R.id.text_ctrl_setup_battery, View.class },
        { R.layout.playback_playbtn_popup, 0, RelativeLayout.class, R.id.btn_tc_rec_play_pause, Button.class },
        { R.layout.service_info, R.id.service_name, TextView.class, R.id.current_event_time, TextView.class,
                R.id.current_event_description, TextView.class, R.id.next_event_time, TextView.class,
                R.id.next_event_description, TextView.class, R.id.text_rotation, TextView.class, R.id.text_quality, TextView.class },
        { R.layout.epg_activity_ex, R.id.update_progressbar, ProgressBar.class, R.id.ll_now_btn, View.class,
                R.id.preday_btn, ImageButton.class, R.id.date_txtv, TextView.class, R.id.nextday_btn, ImageButton.class,
                R.id.return_btn, ImageButton.class, R.id.title, TextView.class, R.id.channellist, ListView.class, R.id.eventlist, ListView.class },
        { R.layout.epgex_eventinfo_pop, R.id.title_txtv, TextView.class, R.id.content_txtv, TextView.class,
                R.id.divider_iv, View.class, R.id.ll_play, View.class },
        { R.layout.scan_channels_pager, R.id.scan_viewpager, CustomViewPager.class, R.id.imgVP_Line, ImageView.class,
                R.id.tvRegionScan, TextView.class, R.id.tvManualScan, TextView.class, R.id.llScanPageHeader, LinearLayout.class },
        { R.layout.sort_channel_list, 0, DraggableListView.class },
        { R.layout.playback, R.id.surface_container, RelativeLayout.class, R.id.surface_view, android.view.SurfaceView.class,
                R.id.subtitle_tvc, ImageView.class, R.id.radio, ImageView.class, R.id.adViewFullBanner, com.google.android.gms.ads.AdView.class },
    };

    /**
     * Built from the application context; inflating with a null parent means the root's own layout
     * attributes are not applied, which these checks do not depend on.
     */
    private final LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());

    @Test
    public void layoutsHoldTheViewsTheCodeCasts() {
        for (Object[] row : LAYOUTS) {
            View root = inflater.inflate((Integer) row[0], null);
            // Entries after the layout id come in pairs, so i steps by 2 and row[i + 1] is the
            // class for the id at row[i]; a row with an unpaired id would run past its end.
            for (int i = 1; i < row.length; i += 2) {
                int id = (Integer) row[i];
                // Id 0 checks the root itself, for example spinner_item's root must be a TextView.
                View view = id == 0 ? root : root.findViewById(id);
                // Produces messages such as "activity_main/btn_more", or just the layout name when
                // the root is checked.
                String where = RuntimeEnvironment.getApplication().getResources().getResourceEntryName((Integer) row[0])
                        + (id == 0 ? "" : "/" + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
                assertNotNull(where, view);
                // isInstance accepts subclasses, so a View.class entry only proves the view
                // exists.
                assertTrue(where + " is " + view.getClass().getName(), ((Class<?>) row[i + 1]).isInstance(view));
            }
        }
    }

    /** The parent and child rules that MainActivity, PlaybackControl and the art loaders rely on. */
    @Test
    public void constraintsTheCodeReliesOn() {
        View main = inflater.inflate(R.layout.activity_main, null);
        LinearLayout tabs = (LinearLayout) main.findViewById(R.id.tab_container);
        // The tab container must lay its children out horizontally, with the record tab as a
        // direct child.
        assertEquals(LinearLayout.HORIZONTAL, tabs.getOrientation());
        assertSame(tabs, main.findViewById(R.id.rl_btn_record).getParent());
        // Expected order of button_group's first nine children, dividers interleaved; children
        // after index 8 are not checked.
        int[] group = { R.id.divider0, R.id.sort_layout, R.id.divider1, R.id.scan_layout, R.id.divider2,
                R.id.parental_layout, R.id.divider3, R.id.device_layout, R.id.divider4 };
        ViewGroup buttonGroup = (ViewGroup) main.findViewById(R.id.button_group);
        for (int i = 0; i < group.length; i++) {
            assertEquals(group[i], buttonGroup.getChildAt(i).getId());
        }

        ViewGroup ctrl = (ViewGroup) inflater.inflate(R.layout.playback_ctrl, null);
        // The control bar and bottom margin must be direct children of the playback control root.
        assertSame(ctrl, ctrl.findViewById(R.id.ctrlbar_container).getParent());
        assertSame(ctrl, ctrl.findViewById(R.id.bottom_margin).getParent());
        // Layout params are made by the parent, so LinearLayout params prove rec_layout sits
        // inside a LinearLayout.
        assertTrue(ctrl.findViewById(R.id.rec_layout).getLayoutParams() instanceof LinearLayout.LayoutParams);
        // The setup panel starts hidden, as does tuner_init's exit button checked below.
        assertEquals(View.GONE, ctrl.findViewById(R.id.ctrl_setup_container).getVisibility());

        View device = inflater.inflate(R.layout.device_info, null);
        // RelativeLayout params show the version text sits directly in a RelativeLayout.
        assertTrue(device.findViewById(R.id.text_version_Number).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        assertEquals(View.GONE, inflater.inflate(R.layout.tuner_init, null).findViewById(R.id.exit_button).getVisibility());

        // The viewpager line drawable must decode to a bitmap with a positive width.
        assertTrue(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.viewpager_line).getWidth() > 0);
        ImageView flag = new ImageView(RuntimeEnvironment.getApplication());
        // Used as a background, the animation resource must produce an AnimationDrawable.
        flag.setBackgroundResource(R.anim.living_record_coruscate);
        assertTrue(flag.getBackground() instanceof AnimationDrawable);
    }
}
