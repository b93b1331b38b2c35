/*
 * Hosts the app's navigation drawer and swaps the screen shown in the R.id.main container.
 * onCreate loads a font, builds the icon array, wires the drawer list and its toggle, and shows
 * LatestNews only on a fresh start. A tap on a drawer row maps its position to a fragment class
 * and tag, skips the switch if that tag is already visible, and otherwise replaces the content and
 * pushes it on the back stack. The adapter pairs R.array.nav_names with the icon array by
 * position, so both must keep the same order.
 */
package mdev.bluestorm.forwardng;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class Drawer extends ActionBarActivity
{
    /**
     * Set on each drawer click; onCreate declares a local of the same name and leaves this field
     * untouched.
     */
    FragmentManager fm;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private String[] listItems;
    /**
     * Icons indexed by drawer position; getView reads images[position] for each name, so the array
     * must be at least as long as nav_names or an ArrayIndexOutOfBoundsException is thrown.
     */
    private int images[];
    /**
     * Loaded once in onCreate and applied to every drawer row label by the adapter.
     */
    Typeface mon;
    private static final String TAG = "Drawer";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_layout);

        // initImages must run before configureDrawer, because the adapter stores the images
        // reference when it is built and would keep a null array otherwise.
        mon = Typeface.createFromAsset(getAssets(), "fonts/Mon.ttf");
        initImages();
        configureDrawer();
        configureActionBar();

        // On recreation the fragment manager restores the previous fragment itself, so adding
        // LatestNews again here would put a second one in the container.
        if (savedInstanceState == null)
        {
            //Setup FragmentManager
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment newFragment = new LatestNews();
            // Tagged so a later tap on position 0 can find it. It is not added to the back stack,
            // so Back from this first screen leaves the activity.
            ft.replace(R.id.main, newFragment, "LatestNews");
            ft.commit();

        } else
            Log.i("DrawerSavedInstanceState", "Error");
    }

    private void initImages()
    {
        // Eleven icons at indexes 0 to 10, the same range the click switch handles.
        images = new int[]{R.drawable.ic_globe, R.drawable.ic_eye, R.drawable.ic_photo, R.drawable.ic_event, R.drawable.ic_survey, R.drawable.ic_ar, R.drawable.ic_cam, R.drawable.ic_mani, R.drawable.ic_can, R.drawable.ic_ribbon, R.drawable.ic_settings};
    }

    private void configureActionBar()
    {
        // A transparent colour as the icon hides the action bar logo while keeping the home
        // button.
        getSupportActionBar().setIcon(android.R.color.transparent);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void configureDrawer()
    {
        // Getting the array of navigation item names
        listItems = getResources().getStringArray(R.array.nav_names);

        // Getting reference to DrawerLayout
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Setting a shadow for the start drawer
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Getting reference to the ListView in the layout
        drawerList = (ListView) findViewById(R.id.left_drawer);

        // Setting item click listener for the listview drawerList
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        // The adapter receives the same listItems and images arrays, so row n shows name n with
        // icon n.
        drawerList.setAdapter(new CustomDrawerAdapter(this, R.layout.drawer_item, listItems, images));

        // Creating a ToggleButton for NavigationDrawer with drawer event listener
        mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_menu, R.string.hello_world, R.string.hello_world)
        {
            /**
             * Called when drawer is closed
             */
            public void onDrawerClosed(View view)
            {
                super.onDrawerClosed(view);
            }

            /**
             * Called when a drawer is opened
             */
            public void onDrawerOpened(View drawerView)
            {
                // Requests a rebuild of the options menu each time the drawer finishes opening.
                supportInvalidateOptionsMenu();
            }
        };

        // Setting event listener for the drawer
        drawerLayout.setDrawerListener(mDrawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Called after restoration so the toggle's indicator matches the open or closed state
        // DrawerLayout has restored.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Passes the change on so the toggle can reload its resources for the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The home button toggles the drawer and returns true so the event is not handled
                // further.
                if (drawerLayout.isDrawerOpen(drawerList))
                    drawerLayout.closeDrawer(drawerList);
                else
                    drawerLayout.openDrawer(drawerList);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onDestroy()
    {
        Log.i("Drawer", "onDestroyCalled");
        // Resets two shared flags on the application singleton, so whatever reads them next sees
        // isLoading true and calledScroll false.
        MyApp.singleton.isLoading = true;
        MyApp.singleton.calledScroll = false;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // After the back stack pops, row 0 is marked checked whichever screen is revealed.
        drawerList.setItemChecked(0, true);
    }

    // The click listener for ListView in the navigation drawer
    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            Fragment frag;
            fm = getSupportFragmentManager();
            // Each case follows the same steps: find the fragment by its tag, stop if it is
            // visible, otherwise replace the container with a new instance and push it under
            // "fragBack". For example, tapping position 3 while Events is showing runs no
            // transaction and only closes the drawer.
            switch (position)
            {
                case 0:

                    Fragment fragLatestNews = getSupportFragmentManager().findFragmentByTag("LatestNews");
                    if (fragLatestNews != null && fragLatestNews.isVisible())
                        break;
                    frag = new LatestNews();
                    fm.beginTransaction().setCustomAnimations(R.anim.push_down_in, R.anim.slide_down).replace(R.id.main, frag, "LatestNews").addToBackStack("fragBack").commit();

                    break;
                case 1:
                    Fragment fragVideos = getSupportFragmentManager().findFragmentByTag("Videos");
                    if (fragVideos != null && fragVideos.isVisible())
                        break;
                    frag = new Videos();
                    fm.beginTransaction().setCustomAnimations(R.anim.push_down_in, R.anim.slide_down).replace(R.id.main, frag, "Videos").addToBackStack("fragBack").commit();
                    break;
                case 2:
                    Fragment fragTagPhotos = getSupportFragmentManager().findFragmentByTag("Photos");
                    if (fragTagPhotos != null && fragTagPhotos.isVisible())
                        break;
                    frag = new Photos();
                    fm.beginTransaction().setCustomAnimations(R.anim.push_down_in, R.anim.slide_down).replace(R.id.main, frag, "Photos").addToBackStack("fragBack").commit();
                    break;
                case 3:
                    Fragment fragEvents = getSupportFragmentManager().findFragmentByTag("Events");
                    if (fragEvents != null && fragEvents.isVisible())
                        break;
                    frag = new Events();
                    fm.beginTransaction().setCustomAnimations(R.anim.push_down_in, R.anim.slide_down).replace(R.id.main, frag, "Events").addToBackStack("fragBack").commit();
                    break;
                case 4:
                    Fragment fragSurvey = getSupportFragmentManager().findFragmentByTag("Survey");
                    if (fragSurvey != null && fragSurvey.isVisible())
                        break;
                    frag = new Survey();
                    fm.beginTransaction().setCustomAnimations(R.anim.push_down_in, R.anim.slide_down).replace(R.id.main, frag, "Survey").addToBackStack("fragBack").commit();
                    break;
                case 5:
                    Fragment fragAR = getSupportFragmentManager().findFragmentByTag("AR");
                    if (fragAR != null && fragAR.isVisible())
                        break;
                    frag = new AR();
                    fm.beginTransaction().setCustomAnimations(R.anim.push_down_in, R.anim.slide_down).replace(R.id.main, frag, "AR").addToBackStack("fragBack").commit();
                    break;
                case 6:
                    Fragment fragUPhoto = getSupportFragmentManager().findFragmentByTag("UPhoto");
                    if (fragUPhoto != null && fragUPhoto.isVisible())
                        break;
                    frag = new UPhoto();
                    // This case sets no custom animations, so the switch to UPhoto uses the
                    // default transition.
                    fm.beginTransaction().replace(R.id.main, frag, "UPhoto").addToBackStack("fragBack").commit();
                    break;
                case 7:
                    Fragment fragManifesto = getSupportFragmentManager().findFragmentByTag("Manifesto");
                    if (fragManifesto != null && fragManifesto.isVisible())
                        break;
                    // The tag "Manifesto" differs from the class name; the visibility check above
                    // depends on this tag, not on the class.
                    frag = new Achievements();
                    fm.beginTransaction().setCustomAnimations(R.anim.push_down_in, R.anim.slide_down).replace(R.id.main, frag, "Manifesto").addToBackStack("fragBack").commit();
                    break;
                case 8:
                    Fragment fragCandidate = getSupportFragmentManager().findFragmentByTag("Candidate");
                    if (fragCandidate != null && fragCandidate.isVisible())
                        break;
                    // The About fragment is stored under the tag "Candidate", which is the tag the
                    // check above looks up.
                    frag = new About();
                    fm.beginTransaction().setCustomAnimations(R.anim.push_down_in, R.anim.slide_down).replace(R.id.main, frag, "Candidate").addToBackStack("fragBack").commit();
                    break;
                case 9:
                    Fragment fragHTVote = getSupportFragmentManager().findFragmentByTag("HTVote");
                    if (fragHTVote != null && fragHTVote.isVisible())
                        break;
                    frag = new HTVote();
                    fm.beginTransaction().setCustomAnimations(R.anim.push_down_in, R.anim.slide_down).replace(R.id.main, frag, "HTVote").addToBackStack("fragBack").commit();
                    break;
                case 10:
                    Fragment fragSettings = getSupportFragmentManager().findFragmentByTag("Settings");
                    if (fragSettings != null && fragSettings.isVisible())
                        break;
                    frag = new Settings();
                    fm.beginTransaction().setCustomAnimations(R.anim.push_down_in, R.anim.slide_down).replace(R.id.main, frag, "Settings").addToBackStack("fragBack").commit();
                    break;
                // Positions past 10 start no transaction; the drawer still closes below.
                default:
                    break;
            }
            // Runs after every tap, including taps skipped because the screen was already visible.
            drawerLayout.closeDrawer(drawerList);
        }
    }

    /**
     * Builds each drawer row from a name and an icon at the same position, using the activity's
     * font.
     */
    private class CustomDrawerAdapter extends ArrayAdapter<String>
    {
        private final Context context;
        private final String[] objects;
        private final int[] images;

        public CustomDrawerAdapter(Context context, int resource, String[] objects, int[] images)
        {
            super(context, resource, objects);
            this.context = context;
            this.objects = objects;
            this.images = images;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // The LayoutInflater is fetched from the context on every call rather than cached.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = convertView;

            // A recycled row is reused as is; only a null convertView inflates a new one. With a
            // null parent, the root layout params declared in drawer_item are not applied.
            if (row == null)
                row = inflater.inflate(R.layout.drawer_item, null);

            TextView tView = (TextView) row.findViewById(R.id.navTextView);
            // position indexes both objects and images, so a shorter images array fails here on
            // the first row past its end.
            tView.setText(objects[position]);
            tView.setTypeface(mon);

            ImageView image = (ImageView) row.findViewById(R.id.navImageView);
            image.setImageResource(images[position]);

            return row;
        }
    }

}
