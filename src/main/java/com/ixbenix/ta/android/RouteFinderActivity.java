package com.ixbenix.ta.android;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.TileOverlay;
import com.ixbenix.ta.android.adapters.ExpandableListAdapter;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.json.DestinationProfile;
import com.ixbenix.ta.android.json.Routes;
import com.ixbenix.ta.android.managers.RouteManager;
import com.ixbenix.ta.android.managers.TransitRouteManager;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import java.util.ArrayList;

public class RouteFinderActivity extends FragmentActivity implements GestureDetector.OnGestureListener{
                
        /**
         * Public constants, so other classes can read them without an instance.
         */
        public static final int MAX_NUM_OF_RECENT_TO_DISPLAY = 10;
        public static final int MAX_NUM_OF_SAVED_TO_DISPLAY = 2;
        /**
         * Starts at 0, which is the first ViewPager page.
         */
        protected int selectedPageIndex = 0;

		/**
		 * Static, so one tooltip is shared by every instance of this activity and lasts until it
		 * is reassigned, not just while one instance lives.
		 */
		private static TAToolTip saveRouteToolTip;
        private FragmentActivity activity;
                
        private ViewPager viewPager;
        private ImageView hideRouteDetailsImageView;
        /**
         * These static layouts are shared across instances. Whichever instance assigns them last
         * decides what they refer to.
         */
        private static LinearLayout routeDetailsLayoutView;
        private static LinearLayout roadClosureLayoutView;
        private static LinearLayout optionsLayoutView;
        private static LinearLayout saveRouteLayoutView;
        private static LinearLayout saveDestinationLayoutView;
        private ImageView backButton;
        private Button optionsButton;
        private LinearLayout searchDestinationLayout;
        private LinearLayout routeButtons;
        private Button startButton;
        private Button saveRouteButton;
        private Button addWayPointsButton;        
        private Button saveDestinationButton;        
        /**
         * The drive and transit toggles are also static and shared across instances.
         */
        private static LinearLayout driveToggleButton;
        private static LinearLayout transitToggleButton;
        private LinearLayout routeDetailsList;
        private ProgressBar progressBar;
        
        private ExpandableListView recentExpandableListView;
        
        private GoogleMap mapView;
        
        private RoutePagerAdapter routePagerAdapter;
        
        private Context context;
        private TileOverlay routeTileOverlay;        
        
        /**
         * Instance fields rather than static, so each activity holds its own copy of these labels.
         */
        private final String SET_START_POINT = "Set as Start Point";
        private final String SET_DESTINATION_POINT = "Set as Destination Point";
        private final String ADD_WAY_POINT = "Add as Way Point";
        private final String CLEAR_WAY_POINTS = "Clear all Way Points";
        
        /**
         * Static flag shared by all instances. It starts false once per process, not once per
         * activity.
         */
        private static boolean mIsTimedOut = false;
        
        
        private DestinationProfile startProfile;
        private DestinationProfile destinationProfile;
        
        private boolean isDestinationSaved = false;
        private ImageView slideDownButton;
        private ImageView slideDownSaveRouteButton;
        private ImageView slideDownSaveDestinationButton;
        private ImageView slideDownRoadClosureButton;
        private ArrayList<Routes> routes;
        
        private int GPS_fix = 0;
        
        private ArrayList<String> headerList;
        private ExpandableListAdapter listAdapter;
        private TextView roadClosureTextView;
        
        private LinearLayout mapMagnifiedLayout;
        
        private ImageView swapAddressesImageView;
        
        private AutoCompleteTextView startAddressAutoCompleteTextView;
        private AutoCompleteTextView destinationAddressAutoCompleteTextView;
        
        /* Status variable to check whether we have started drawing hubs. */
        private boolean isHubsDrawn = false;
        
        private RouteManager.RouteListener routeListener;
        
        private TransitRouteManager.TransitRouteListener transitRouteListener;
        private GestureDetectorCompat mDetector;
        
        private ToolTipRelativeLayout toolTipRelativeLayout;
        private EditText routeNameEditText;
        private EditText destinationNameEditText;
        private ImageView avoidTollImageView;
            private ImageView avoidHighwayImageView;
        private boolean previousAvoidToll;
        private boolean previousAvoidHighway;
        private boolean zoomPanIntoMap = true;
        private TimePicker notificationTimePicker;
        private CheckBox monCheckBox;
        private CheckBox tueCheckBox;
        private CheckBox wedCheckBox;
        private CheckBox thuCheckBox;
        private CheckBox friCheckBox;
        private CheckBox satCheckBox;
        private CheckBox sunCheckBox;
        private CheckBox enableNotificationCheckBox;
        
        private Fragment mapViewMagnifiedFragment;

        private GoogleMap mapViewMagnified;
        
        /**
         * Starts a ClickStreamV2 session on every onStart. Android pairs each onStart with a later
         * onStop, so each visible period of the screen gets one session.
         */
        @Override
        protected void onStart() {
                super.onStart();
                ClickStreamV2.onStartSession(this);
        }

        /**
         * Ends the session begun in onStart. Start and end must stay in this matched pair of
         * callbacks, or a session is left open or ended twice.
         */
        @Override
        protected void onStop() {
                super.onStop();
                ClickStreamV2.onEndSession(this);
        }
        
        
        
}
