package com.ixbenix.ta.android;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import com.ixbenix.ta.android.analytics.ClickStreamV2;
import com.ixbenix.ta.android.json.Routes;
import com.ixbenix.ta.android.setup.TAContext;
import com.ixbenix.ta.android.utilities.Logger;
import com.ixbenix.ta.android.utilities.Utilities;
import java.util.ArrayList;

/**
 * Hosts the route pager. The static panel and flag fields are shared with RouteInfoFragment, which
 * is static and has no reference to this activity.
 */
public class RouteFinderActivity  extends FragmentActivity implements GestureDetector.OnGestureListener
{
    private ArrayList<Routes> routes;
    private FragmentActivity activity;
    private LinearLayout routeDetailsList;

    /**
     * Page the user has selected. It indexes both routes and the adapter's fragment slots, so it
     * must stay below the route count.
     */
    protected int selectedPageIndex=0;
    private static TAToolTip saveRouteToolTip;
    /**
     * When true, pages stop showing the delay spinner and the "checking for delays" text. It is
     * read only when a page view is created.
     */
    private static boolean mIsTimedOut=false;

    /**
     * Static so RouteInfoFragment can reach these views. Each must be assigned before the first
     * page view is created, or onCreateView and the click handlers will fail.
     */
    private static LinearLayout driveToggleButton;
    private static LinearLayout saveRouteLayoutView;
    private static LinearLayout routeDetailsLayoutView;
    private static LinearLayout saveDestinationLayoutView;
    private static LinearLayout optionsLayoutView;
    private static LinearLayout roadClosureLayoutView;

    /**
     * Builds one RouteInfoFragment per entry in routes. Page position i always maps to
     * routes.get(i).
     */
    public class RoutePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Page positions 0 to 2 have slots. getItem replaces a slot each time the pager rebuilds
         * that page, so a slot holds the newest fragment for that position.
         */
        private RouteInfoFragment[] fragment = new RouteInfoFragment[3] ;
        private boolean[] isRouteSaved = {false,false,false};
        public RoutePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Resets the per-page saved flags. It does not touch the icons already shown on existing
         * fragments.
         */
        public void clearSavedRoutes(){
            isRouteSaved = new boolean[]{false,false,false};
        }
        @Override
        public RouteInfoFragment getItem(int i) {
            // Each call makes a new fragment. Any state on the previous fragment for this
            // position, such as its saved icon, is lost.
            fragment[i] = new RouteInfoFragment();
            Bundle args = new Bundle();

            // Page label built from string resources. For example, i = 1 with three routes reads
            // like "Route 2 of 3".
            args.putString(RouteInfoFragment.ROUTE_OPTIONS,TAContext.getAppContext().getString(R.string.Route)+" " + (i + 1) +" "+TAContext.getAppContext().getString(R.string.of)+" " + getCount());
            args.putInt(RouteInfoFragment.ROUTE_ETA, routes.get(i).getTravelTimeMinsNoTraffic());
            args.putInt(RouteInfoFragment.ROUTE_ETA_WITH_TRAFFIC, routes.get(i).getTravelTimeMins());
            // The cast truncates the distance rather than rounding it, so 12.8 km is shown as 12.
            if(TAConfigurations.getConfigurations().getBoolean("MetricSystemEnabled", true))
            {
                args.putInt(RouteInfoFragment.ROUTE_DISTANCE, (int) routes.get(i).getLengthKM());
            }
            else
            {
                args.putInt(RouteInfoFragment.ROUTE_DISTANCE, (int) routes.get(i).getLengthMI());
            }
            //AVOIDS Reason
            args.putString(RouteInfoFragment.ROUTE_AVOID_REASON, routes.get(i).getAvoidReason());

            //Show details of any route
            if(routeDetailsLayoutView.getVisibility()!=View.VISIBLE) {
                // Prefer the selected route's legs. Page i's legs are used only when the selected
                // index is out of range.
                if (selectedPageIndex<routes.size())
                {
                    Utilities.updateDetailsOfTrip(activity, (ScrollView)findViewById(R.id.route_details_list_sv), routeDetailsList, routes.get(selectedPageIndex).getLegsInstructions(),routes.get(selectedPageIndex).getLegsLengthsKM(),null);
                }else
                {
                    Utilities.updateDetailsOfTrip(activity, (ScrollView)findViewById(R.id.route_details_list_sv), routeDetailsList, routes.get(i).getLegsInstructions(),routes.get(i).getLegsLengthsKM(),null);
                }
            }
            Logger.i("routefindertag", "eta w/ traffic = " + routes.get(i).getTravelTimeMins());
            fragment[i].setArguments(args);
            return fragment[i];

        }

        /**
         * Marks the selected page saved only if a fragment has been created for it. Otherwise this
         * does nothing.
         */
        public void saveRoute(){
            if(fragment[selectedPageIndex]!=null)
            {
                fragment[selectedPageIndex].saveRoute();
                isRouteSaved[selectedPageIndex]= true;
            }
        }

        @Override
        public int getCount() {
            return routes.size();
        }
        @Override
        public int getItemPosition(Object object) {
            // Tells the pager that every page is stale. After notifyDataSetChanged, all pages are
            // rebuilt from the current routes list.
            return POSITION_NONE;
        }
    }




    /**
     * One page of the route pager. It shows the label, ETA, distance, delay or avoid reason, and
     * the save and details buttons.
     */
    public static class RouteInfoFragment extends Fragment {
        public static final String ROUTE_OPTIONS = "ROUTE_OPTIONS";
        public static final String ROUTE_ETA = "ROUTE_ETA";
        public static final String ROUTE_ETA_WITH_TRAFFIC = "ROUTE_ETA_WITH_TRAFFIC";
        public static final String ROUTE_DISTANCE = "ROUTE_DISTANCE";
        public static final String ROUTE_AVOID_REASON = "ROUTE_AVOID_REASON";
        public static final String ROUTE_IS_SAVED = "ROUTE_IS_SAVED";
        public static final String ROUTE_DIRECTIONS = "ROUTE_DIRECTIONS";
        public static final String ROUTE_DIRECTIONS_DISTANCE = "ROUTE_DIRECTIONS_DISTANCE";


        private ImageView saveRouteImageView;
        private ImageView routeDetailsImageView;
        private boolean isRouteSaved = false;

        /**
         * Only takes effect once onCreateView has set the icon. Before that, the saved state is
         * not recorded here.
         */
        public void saveRoute(){
            // If we saved route, use a different icon

            if (saveRouteImageView!= null) {
                isRouteSaved = true;
                saveRouteImageView.setImageResource(R.drawable.ic_saved);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Start unsaved, then take the saved state from the arguments. A missing key reads as
            // false.
            isRouteSaved = false;
            View rootView = inflater.inflate(
                    R.layout.layout_route_info, container, false);
            Bundle args = getArguments();

            saveRouteImageView = (ImageView) rootView.findViewById(R.id.btn_save_route);

            saveRouteImageView.setColorFilter(getResources().getColor(R.color.primary_bg));
            // The save button is offered only while the drive toggle is selected.
            if(driveToggleButton.isSelected())
            {
                saveRouteImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                saveRouteImageView.setVisibility(View.GONE);
            }

            //Route Details Button
            routeDetailsImageView = (ImageView) rootView.findViewById(R.id.iv_route_details);
            //Set visibility for this feature
            if(TAConfigurations.getConfigurations().getBoolean("EnableFeatureRouteDetails", true))
            {
                routeDetailsImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                routeDetailsImageView.setVisibility(View.GONE);
            }


            routeDetailsImageView.setColorFilter(getResources().getColor(R.color.primary_bg));

            // This must come after saveRouteImageView is assigned, because saveRoute() swaps that
            // icon.
            isRouteSaved = args.getBoolean(ROUTE_IS_SAVED);
            if(isRouteSaved)
            {
                saveRoute();
            }


            TextView optionsText = ((TextView) rootView.findViewById(R.id.textView3));
            if(!TAConfigurations.getConfigurations().getString("CustomHeaderFont", "").isEmpty())
            {
                optionsText.setTypeface(Utilities.getTypeFace(getActivity(),TAConfigurations.getConfigurations().getString("CustomHeaderFont", "")));
            }

            TextView eta = ((TextView) rootView.findViewById(R.id.textView4));
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
            TextView etaText = ((TextView) rootView.findViewById(R.id.textView5));
            etaText.setVisibility(View.VISIBLE);
            optionsText.setText(args.getString(ROUTE_OPTIONS));
            // A traffic ETA of 0 means no traffic figure is available yet, so only the base ETA is
            // shown.
            if(args.getInt(ROUTE_ETA_WITH_TRAFFIC)==0)
            {

                eta.setText(Utilities.getRemainingTime(args.getInt(ROUTE_ETA)) + " - " + args.getInt(ROUTE_DISTANCE) + (TAConfigurations.getConfigurations().getBoolean("MetricSystemEnabled", true) ? " km" : " mi") + (!driveToggleButton.isSelected() ?  " (" + TAContext.getAppContext().getString(R.string.transit_time) + ")" :  " (" + TAContext.getAppContext().getString(R.string.normal_traffic) + ")"));
                if(mIsTimedOut)
                {
                    // INVISIBLE keeps the status row's space in the layout. The branch at the
                    // timed-out case below uses GONE, which collapses it.
                    etaText.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }
                else if(args.getString(ROUTE_AVOID_REASON).equalsIgnoreCase(""))
                {
                    etaText.setText(R.string.Checking_for_delays);
                    etaText.setTextColor(getResources().getColor(R.color.footer_font));
                    progressBar.setVisibility(View.VISIBLE);
                }
                else
                {
                    etaText.setText(args.getString(ROUTE_AVOID_REASON));
                    etaText.setTextColor(Color.parseColor("#FF0000"));
                    progressBar.setVisibility(View.GONE);
                }

            }
            else
            {
                eta.setText(Utilities.getRemainingTime(args.getInt(ROUTE_ETA)) + " - " + args.getInt(ROUTE_DISTANCE) + (TAConfigurations.getConfigurations().getBoolean("MetricSystemEnabled", true) ? " km" : " mi") + (!driveToggleButton.isSelected() ?  " (" + getString(R.string.transit_time) + ")" :  " (" + getString(R.string.normal_traffic) + ")"));

                if(args.getString(ROUTE_AVOID_REASON).equalsIgnoreCase(""))
                {
                    // No positive delay yet. The page keeps waiting unless the lookup has timed
                    // out.
                    if((args.getInt(ROUTE_ETA_WITH_TRAFFIC)-args.getInt(ROUTE_ETA))<=0)
                    {
                        if(mIsTimedOut)
                        {
                            etaText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        }
                        else
                        {
                            etaText.setText(R.string.Checking_for_delays);
                            etaText.setTextColor(getResources().getColor(R.color.footer_font));
                            progressBar.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {

                        //Enable/Disable Traffic levels for NY
                        if(TAConfigurations.getConfigurations().getBoolean("EnableFeature511NY", false))
                        {
                            etaText.setText(Utilities.getRemainingTime(args.getInt(ROUTE_ETA_WITH_TRAFFIC)) + " (" + TAContext.getAppContext().getString(R.string.with_HWY_traffic) + ")");
                        }
                        else
                        {
                            etaText.setText(Utilities.getRemainingTime(args.getInt(ROUTE_ETA_WITH_TRAFFIC)) + " (" + TAContext.getAppContext().getString(R.string.with_delay) + ")");
                        }
                        // Delay in minutes between the traffic and no-traffic ETAs. For example,
                        // 42 against 30 gives 12, which is red. 35 against 30 gives 5, which is
                        // orange. 33 against 30 gives 3, which is green.
                        int delayTime = args.getInt(ROUTE_ETA_WITH_TRAFFIC)-args.getInt(ROUTE_ETA);
                        if(delayTime>=10)
                        {
                            etaText.setTextColor(Color.parseColor("#FF0000"));
                        }
                        else if(delayTime>=5)
                        {
                            etaText.setTextColor(Color.parseColor("#FF7F00"));
                        }
                        else
                        {
                            etaText.setTextColor(Color.parseColor("#568b4b"));
                        }
                        progressBar.setVisibility(View.GONE);

                    }


                }
                else
                {
                    etaText.setText(args.getString(ROUTE_AVOID_REASON));
                    etaText.setTextColor(Color.parseColor("#FF0000"));
                    progressBar.setVisibility(View.GONE);
                }
            }

            // Toggles the save panel. The ad space is hidden while the panel is up and shown again
            // when it closes.
            saveRouteImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if(saveRouteLayoutView.getVisibility() == View.VISIBLE){ // SHOW or HIDE TAD : Handled TAD visibility for Save View.
                        getActivity().findViewById(R.id.ad_space).setVisibility(View.VISIBLE);
                        ClickStreamV2.logEvent("Route Finder - Save Route - [Hide]","Gesture:","Tap");
                        saveRouteLayoutView.startAnimation(AnimationUtils.loadAnimation(TAContext.getAppContext(), R.anim.exit_to_bottom));
                        saveRouteLayoutView.setVisibility(View.GONE);
                    }
                    else{
                        ClickStreamV2.logEvent("Route Finder - [Save Route]");
                        // HIDE ALL OTHER ANIMATIONS as well along with TAD View
                        if(saveDestinationLayoutView.getVisibility() == View.VISIBLE){
                            ClickStreamV2.logEvent("Route Finder - Save Destination - [Hide]", "Gesture:", "Tap");
                            saveDestinationLayoutView.startAnimation(AnimationUtils.loadAnimation(TAContext.getAppContext(), R.anim.exit_to_bottom));
                            saveDestinationLayoutView.setVisibility(View.GONE);
                        }

                        if(optionsLayoutView.getVisibility() == View.VISIBLE){
                            ClickStreamV2.logEvent("Route Finder - Route Options - [Hide]","Gesture:","Tap");
                            optionsLayoutView.startAnimation(AnimationUtils.loadAnimation(TAContext.getAppContext(), R.anim.exit_to_bottom));
                            optionsLayoutView.setVisibility(View.GONE);
                        }

                        if(roadClosureLayoutView.getVisibility() == View.VISIBLE){
                            ClickStreamV2.logEvent("Route Finder - [Hide Road Closure]","Gesture:","Tap");
                            roadClosureLayoutView.startAnimation(AnimationUtils.loadAnimation(TAContext.getAppContext(), R.anim.exit_to_bottom));
                            roadClosureLayoutView.setVisibility(View.GONE);
                        }
                        if(!isRouteSaved) {
                            saveRouteLayoutView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_bottom));
                            saveRouteLayoutView.setVisibility(View.VISIBLE);
                        }

                        // Now Show Save Route view
                        getActivity().findViewById(R.id.ad_space).setVisibility(View.GONE);
                        saveRouteLayoutView.startAnimation(AnimationUtils.loadAnimation(TAContext.getAppContext(), R.anim.enter_from_bottom));
                        saveRouteLayoutView.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Opens the details panel over the others. The save and road-closure panels are left
            // as they are.
            routeDetailsImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ClickStreamV2.logEvent("Route Finder - [Display Route Details]");

                    //Handling TA Tooltip
                    if(saveRouteToolTip!=null)
                    {
                        saveRouteToolTip.removeToolTip();
                    }

                    routeDetailsLayoutView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.enter_from_bottom));
                    routeDetailsLayoutView.setVisibility(View.VISIBLE);
                    if(saveDestinationLayoutView.getVisibility() == View.VISIBLE){
                        saveDestinationLayoutView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.exit_to_bottom));
                        saveDestinationLayoutView.setVisibility(View.GONE);
                    }
                    if(optionsLayoutView.getVisibility() == View.VISIBLE){
                        optionsLayoutView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.exit_to_bottom));
                        optionsLayoutView.setVisibility(View.GONE);
                    }
                }
            });


            return rootView;
        }


    }

}
