/*
 * Hosts the settings screens in one of two layouts: when the inflated layout has a ViewPager, a
 * paged adapter (nine pages, or six when compactLayout is true) is used; otherwise menu buttons
 * swap a fragment in a single container. The static currentPage is the shared page index that the
 * page listener, the menu buttons and the restore logic in onCreate read and write.
 * pageToButtonId, buttonIdToPage, createPageFragment and the adapters must all use the same page
 * numbering for each layout. Static helpers handle the SD card confirmation dialog and fill a
 * fragment's storage info views.
 */
package com.seltefen.settings;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import app.fragment.BaseFragment;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.seltefen.connection.ConnectionSettingsActivity;
import com.seltefen.fragments.SettingsGeneralFragment;
import com.seltefen.instruments.InstrumentSettingsActivity;
import com.seltefen.stwingpsmarinelibrary.ConnectUserAccountActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.core.GeoUtils;
import app.map.ChartSettings;
import app.chartupdate.LayoutIds;
import app.chartupdate.ResourceIds;
import app.chartupdate.ThemeResourceIds;
import app.chartupdate.ViewIds;
import app.route.ui.SettingsAboutFragment;
import app.route.ui.SettingsAdvancedFragment;
import app.route.ui.SettingsDetailFragment;
import app.route.ui.SettingsFragment2;
import app.route.ui.SettingsHeaderFragment;
import app.route.ui.SettingsHelpFragment;
import app.route.ui.SettingsOptionFragment;
import app.route.ui.SettingsUnitFragment;



public class SettingsFragmentsAdaptiveActivity extends FragmentActivity {
	private ViewPager viewPager;

	private boolean singlePaneMode = false;
	private boolean compactLayout;

	/**
	 * Static, so the last shown page is kept across activity instances in the same process; it
	 * starts at 0 and becomes -1 if buttonIdToPage gets an unknown id.
	 */
	protected static int currentPage;
	int fragmentContainerId = app.chartupdate.ViewIds.FRAGMENT_CONTAINER;

	private BaseFragment currentFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(ThemeResourceIds.MAIN);

		super.onCreate(savedInstanceState);
	    // If the layout cannot be inflated, the activity backs out and skips the rest of setup.
	    try {
            setContentView(LayoutIds.MAIN);
        } catch (Exception e) {
            onBackPressed();
            return;
        }

		compactLayout = GeoUtils.isTabletLayout(this);

		Intent intent = getIntent();

		// Only the sign of this extra matters: any value of 0 or more jumps to page 2 in the
		// compact numbering or page 6 in the wide one, and both indexes are SettingsFragment2.
		int settingsDirectToPage = intent.getIntExtra("settingsDirectToPage", -1);
		if(settingsDirectToPage >= 0){
			currentPage = compactLayout ? 2 : 6;
		}
        FragmentManager fm = getSupportFragmentManager();

        // Get the view pager from the layout
        viewPager = (ViewPager)findViewById(ViewIds.VIEW_PAGER);

		// The layout decides the mode: a ViewPager means paged mode, no ViewPager means
		// single-pane menu mode.
		if (viewPager != null) {
			BasePagerAdapter adapter;
			if(!compactLayout){
				adapter = new WidePagerAdapter(this, fm);
			} else {
				adapter = new CompactPagerAdapter(this, fm);
			}
			viewPager.setAdapter(adapter);
			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int page) {
					SettingsFragmentsAdaptiveActivity.currentPage = page;
					// Returns null until the adapter has instantiated that page and recorded its
					// tag, hence the null check below.
					currentFragment = ((BasePagerAdapter)viewPager.getAdapter()).getFragmentByPosition(page);
					if (currentFragment != null){
						currentFragment.onSelected();
						currentFragment.getView().invalidate();
					}
				}
			});

			// Skips restoring when currentPage holds -1 from an unknown button id.
			if(currentPage >= 0){
				viewPager.setCurrentItem(currentPage);
			}
		} else {
			singlePaneMode = true;
			// The compact numbering has no header, about or help pages, so their buttons are
			// hidden in single-pane mode.
			if(compactLayout){
				((Button)findViewById(ViewIds.MENU_HEADER)).setVisibility(View.GONE);
				((Button)findViewById(ViewIds.MENU_ABOUT)).setVisibility(View.GONE);
				((Button)findViewById(ViewIds.MENU_HELP)).setVisibility(View.GONE);
			}

			if(currentPage >= 0){
				Button btn = (Button)findViewById(pageToButtonId(currentPage, compactLayout));
				btn.setPressed(true);

				currentFragment = createPageFragment(currentPage, compactLayout);

				getSupportFragmentManager().beginTransaction().replace(fragmentContainerId, currentFragment).commit();
			}
		}
	}

	/**
	 * Compact and wide layouts number pages differently; compact maps 4 to advanced and 5 to
	 * detail despite the test order. Any page without a button returns -1. This mapping must stay
	 * the inverse of buttonIdToPage and match createPageFragment and the adapters' getItem.
	 */
	public static int pageToButtonId(int page, boolean compactLayout){
		if(compactLayout){
			if(page == 0)
				return ViewIds.MENU_GENERAL;
			else if (page == 1)
				return ViewIds.MENU_OPTION;
			else if (page == 2)
				return ViewIds.MENU_FRAGMENT2;
			else if (page == 3)
				return ViewIds.MENU_UNIT;
			else if (page == 5)
				return ViewIds.MENU_DETAIL;
			else if (page == 4)
				return ViewIds.MENU_ADVANCED;
			else
				return -1;
		} else { // wide page
			if (page == 0)
				return ViewIds.MENU_GENERAL;
			else if (page == 1)
				return ViewIds.MENU_OPTION;
			else if (page == 2)
				return ViewIds.MENU_HEADER;
			else if (page == 3)
				return ViewIds.MENU_HELP;
			else if (page == 4)
				return ViewIds.MENU_ABOUT;
			else if (page == 5)
				return ViewIds.MENU_ADVANCED;
			else if (page == 6)
				return ViewIds.MENU_FRAGMENT2;
			else if (page == 7)
				return ViewIds.MENU_UNIT;
			else if (page == 8)
				return ViewIds.MENU_DETAIL;
			else
				return -1;
		}
	}

	/**
	 * Inverse of pageToButtonId for the same layout; an id not in the menu gives -1.
	 */
	public static int buttonIdToPage(int btnId, boolean compactLayout){
		if(compactLayout){
			if (btnId == ViewIds.MENU_GENERAL)
				return 0;
			else if (btnId == ViewIds.MENU_OPTION)
				return 1;
			else if (btnId == ViewIds.MENU_FRAGMENT2)
				return 2;
			else if (btnId == ViewIds.MENU_UNIT)
				return 3;
			else if (btnId == ViewIds.MENU_DETAIL)
				return 5;
			else if (btnId == ViewIds.MENU_ADVANCED)
				return 4;
			else
				return -1;
		} else { // wide page
			if (btnId == ViewIds.MENU_GENERAL)
				return 0;
			else if (btnId == ViewIds.MENU_OPTION)
				return 1;
			else if (btnId == ViewIds.MENU_HEADER)
				return 2;
			else if (btnId == ViewIds.MENU_HELP)
				return 3;
			else if (btnId == ViewIds.MENU_ABOUT)
				return 4;
			else if (btnId == ViewIds.MENU_ADVANCED)
				return 5;
			else if (btnId == ViewIds.MENU_FRAGMENT2)
				return 6;
			else if (btnId == ViewIds.MENU_UNIT)
				return 7;
			else if (btnId == ViewIds.MENU_DETAIL)
				return 8;
			else
				return -1;
		}
	}


	/**
	 * Same numbering as the adapters' getItem, but returns null for a page outside the layout's
	 * range, such as 6 in compact mode.
	 */
	public static BaseFragment createPageFragment(int page, boolean compactLayout){
		if(compactLayout){
			if (page == 0) {
				return new SettingsGeneralFragment();
			} else if(page == 1){
				return new SettingsOptionFragment();
			} else if(page == 2){
				return new SettingsFragment2();
			} else if(page == 3){
				return new SettingsUnitFragment();
			} else if(page == 5){
				return new SettingsDetailFragment();
			} else if(page == 4){
				return new SettingsAdvancedFragment();
			}
		} else { // wide page
			if (page == 0) {
				return new SettingsGeneralFragment();
			} else if(page == 1){
				return new SettingsOptionFragment();
			} else if(page == 2){
				return new SettingsHeaderFragment();
			}else if(page == 3){
				return new SettingsHelpFragment();
			}else if(page == 4){
				return new SettingsAboutFragment();
			}else if(page == 5){
				return new SettingsAdvancedFragment();
			}else if(page == 6){
				return new SettingsFragment2();
			}else if(page == 7){
				return new SettingsUnitFragment();
			}else if(page == 8){
				return new SettingsDetailFragment();
			}
		}

		return null;
	}

	public static void confirmSdCardUse(final Context context, final Runnable onDone){
		showSdCardDialog(context, onDone, null);
	}

    /**
     * The context is cast to Activity for the result and the finishing check, so it must be an
     * Activity.
     */
    public static void showSdCardDialog(final Context context, final Runnable supplied_onDone, final BaseFragment fragment){
        // Wraps the caller's callback so that, after it runs, the activity result carries
        // chartManagerResult 2; this happens only when a storage change completes, never on
        // cancel.
        final Runnable onDone = new Runnable(){
            @Override
            public void run(){
                supplied_onDone.run();
                Intent result = new Intent();
                result.putExtra("chartManagerResult", 2);
                ((Activity)context).setResult(Activity.RESULT_OK, result);
            }
        };

        String prefKey = "SP_ASKED_USE_SDCARD";
        // The asked flag is stored as soon as the dialog is prepared, before the user answers or
        // even if the dialog is not shown.
        context.getSharedPreferences("com.seltefen.dkw2.settings", 0)
                .edit().putBoolean(prefKey, true).commit();
        final ChartSettings chartSettings = ChartSettings.getOrCreate(context);
        // Inverted current setting: true means charts are on internal storage now and the dialog
        // offers moving to the SD card; false offers moving back.
        final boolean isUseSdCard = !chartSettings.isUseSdCard();
        String message = isUseSdCard ? context.getString(ResourceIds.SD_CARD_USE_MESSAGE) : context.getString(ResourceIds.SD_CARD_MOVE_MESSAGE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ThemeResourceIds.DIALOG).setMessage(message).setPositiveButton(ResourceIds.OK_BUTTON, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                if (isUseSdCard){
                    if (fragment == null) {
                        chartSettings.confirmSdCard(onDone);
                    }else{
                        chartSettings.confirmSdCardWith(onDone, fragment);
                    }
                }else{
                    // Switching back to internal storage needs no fragment and goes straight to
                    // setUseSdCard.
                    chartSettings.setUseSdCard(false, onDone);
                }
            }
        }).setNegativeButton(ResourceIds.CANCEL_BUTTON, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
            }
        });
        // Showing a dialog for a finishing activity is skipped; in that case onDone never runs.
        if (!((Activity)context).isFinishing()){
            builder.create().show();
        }
    }

	/**
	 * Refreshes the storage panel inside a fragment's view; it does nothing when the fragment is
	 * null or its view lacks any of the four panel views.
	 */
	public static void updateStorageInfo(final Context context, final BaseFragment fragment){
		if (fragment == null){
			return;
		}
		View view = fragment.getView();
		TextView primaryText = (TextView)view.findViewById(app.chartupdate.ViewIds.PRIMARY_TEXT);
		TextView headerText = (TextView)view.findViewById(app.chartupdate.ViewIds.HEADER_TEXT);
		TextView secondaryText = (TextView)view.findViewById(app.chartupdate.ViewIds.SECONDARY_TEXT);
		Button actionButton = (Button)view.findViewById(app.chartupdate.ViewIds.ACTION_BUTTON);
		if (primaryText == null || headerText == null || secondaryText == null || actionButton == null){
			return;
		}
		ChartSettings settings = ChartSettings.getOrCreate(context);
		boolean sdAvailable = settings.isSdCardAvailable();
		boolean sdInUse = settings.isUseSdCard();
		// Internal storage is described by the total and usable space of the default charts
		// directory.
		String internalMemInfo = String.format(
				context.getResources().getString(ResourceIds.STORAGE_INFO_INTERNAL),
				GeoUtils.formatSize(GeoUtils.getDefaultChartsDir(context).getTotalSpace()),
				GeoUtils.formatSize(GeoUtils.getDefaultChartsDir(context).getUsableSpace()));
		if (sdAvailable){
			secondaryText.setVisibility(View.VISIBLE);
			headerText.setVisibility(View.VISIBLE);
			actionButton.setVisibility(View.VISIBLE);
			File sdDir = GeoUtils.getSdCardRoot();
			// The SD card label is the name of the directory four levels above the SD card root.
			String sdLabel = sdDir.getParentFile().getParentFile().getParentFile().getParentFile().getName();
			String sdCardMemInfo = String.format(context.getResources().getString(ResourceIds.STORAGE_INFO_SD), sdLabel, GeoUtils.formatSize(sdDir.getTotalSpace()), GeoUtils.formatSize(sdDir.getUsableSpace()));
			// The storage in use goes in the primary text and the button offers switching to the
			// other one.
			if (sdInUse)
			{
				primaryText.setText(sdCardMemInfo);
				secondaryText.setText(internalMemInfo);
				actionButton.setText(ResourceIds.SWITCH_TO_INTERNAL_STORAGE);
			} else{
				primaryText.setText(internalMemInfo);
				secondaryText.setText(sdCardMemInfo);
				actionButton.setText(ResourceIds.SWITCH_TO_SD_CARD);
			}
		} else {
			primaryText.setText(internalMemInfo);
			secondaryText.setVisibility(View.GONE);
			headerText.setVisibility(View.GONE);
			actionButton.setVisibility(View.GONE);
		}
		view.invalidate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
			// Results for request code 16 are passed to ChartSettings.onSdCardPicked; other
			// request codes are ignored.
			case 16:
				ChartSettings.getOrCreate(this).onSdCardPicked(resultCode, data);
				break;
		}
	}

	// the pages are set in their order of appearance
	public class WidePagerAdapter extends BasePagerAdapter {
		
		public WidePagerAdapter(Context context, FragmentManager fm) {
			super(context, fm);
		}

		@Override
		public int getCount() {
			// Must equal the number of branches in getPageTitle and getItem and the wide numbering
			// in pageToButtonId.
			return 9;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Resources res = getResources();
			if (position == 0){
				return res.getString(ResourceIds.TITLE_GENERAL);
			}
			else if (position == 1){
				return res.getString(ResourceIds.TITLE_OPTIONS);
			}
			else if (position == 2){
				return res.getString(ResourceIds.TITLE_HEADER);
			}
			else if (position == 3){
				return res.getString(ResourceIds.TITLE_HELP);
			}
			else if (position == 4){
				return res.getString(ResourceIds.TITLE_ABOUT);
			}
			else if (position == 5){
				return res.getString(ResourceIds.TITLE_ADVANCED);
			}
			else if (position == 6) {
				return res.getString(ResourceIds.TITLE_FRAGMENT2);
			}
			else if (position == 7) {
				return res.getString(ResourceIds.TITLE_UNIT);
			}
			else{
				return res.getString(ResourceIds.TITLE_DETAIL);
			}
		}

		@Override
		public BaseFragment getItem(int position) {
			if (position == 0)
				return BaseFragment.instantiate(context, SettingsGeneralFragment.class.getName(), null);

			else if (position == 1)
				return BaseFragment.instantiate(context, SettingsOptionFragment.class.getName(), null);

			else if (position == 2)
				return BaseFragment.instantiate(context, SettingsHeaderFragment.class.getName(), null);

			else if (position == 3)
				return BaseFragment.instantiate(context, SettingsHelpFragment.class.getName(), null);

			else if (position == 4)
				return BaseFragment.instantiate(context, SettingsAboutFragment.class.getName(), null);

			else if (position == 5)
				return BaseFragment.instantiate(context, SettingsAdvancedFragment.class.getName(), null);

			else if (position == 6)
				return BaseFragment.instantiate(context, SettingsFragment2.class.getName(), null);

			else if (position == 7)
				return BaseFragment.instantiate(context, SettingsUnitFragment.class.getName(), null);

			else
				return BaseFragment.instantiate(context, SettingsDetailFragment.class.getName(), null);
		}
		
	}
	
	public class CompactPagerAdapter extends BasePagerAdapter {
		
		public CompactPagerAdapter(Context context, FragmentManager fm) {
			super(context, fm);
		}

		@Override
		public int getCount() {
			return 6;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			Resources res = getResources();
			if (position == 0){
				return res.getString(ResourceIds.TITLE_GENERAL);
			}
			else if (position == 1){
				return res.getString(ResourceIds.TITLE_OPTIONS);
			}
			else if (position == 2) {
				return res.getString(ResourceIds.TITLE_FRAGMENT2);
			}
			else if (position == 3) {
				return res.getString(ResourceIds.TITLE_UNIT);
			}
			else if (position == 4) {
				return res.getString(ResourceIds.TITLE_ADVANCED);
			}
			else {
				return res.getString(ResourceIds.TITLE_DETAIL);
			}
		}

		@Override
		public BaseFragment getItem(int position) {
			if (position == 0)
				return BaseFragment.instantiate(context, SettingsGeneralFragment.class.getName(), null);
			else if (position == 1)
				return BaseFragment.instantiate(context, SettingsOptionFragment.class.getName(), null);
			else if (position == 2)
				return BaseFragment.instantiate(context, SettingsFragment2.class.getName(), null);
			else if (position == 3)
				return BaseFragment.instantiate(context, SettingsUnitFragment.class.getName(), null);
			else if (position == 4)
				return BaseFragment.instantiate(context, SettingsAdvancedFragment.class.getName(), null);
			else
				return BaseFragment.instantiate(context, SettingsDetailFragment.class.getName(), null);
		}
		
	}
	
	/**
	 * Extends FragmentPagerAdapter to remember the tag of each page's fragment, so the page
	 * listener can look up the live fragment through the FragmentManager instead of asking the
	 * adapter to create a new one. Subclasses supply getCount and getItem.
	 */
	public class BasePagerAdapter extends FragmentPagerAdapter {
		protected FragmentManager fm;
		protected Context context;
		protected Map<Integer, String> fragmentTags;
		
		public BasePagerAdapter(Context context, FragmentManager fm) {
			super(fm);
			this.fm = fm;
			fragmentTags = new HashMap<Integer, String>();
			this.context = context;
		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass either creates the fragment through getItem or reattaches an existing
			// one, and in both cases it carries a tag, which is stored per position.
			Object fragment = super.instantiateItem(container, position);
			if (fragment instanceof BaseFragment) {
		        BaseFragment pssf = (BaseFragment) fragment;
		        String tag = pssf.getTag();
		        fragmentTags.put(position, tag);
		    }
			return fragment;
		}
		
		@Override
		public BaseFragment getItem(int position) {
			return null;
		}
		
		/**
		 * Returns null for a position never instantiated, or when the FragmentManager no longer
		 * holds that tag.
		 */
		public BaseFragment getFragmentByPosition(int position) {
		    String tag = fragmentTags.get(position);
		    if (tag == null) {
		    	return null;
		    } else {
		    	return (BaseFragment) fm.findFragmentByTag(tag);
		    }
		}
	}
	
	public void onConnectionSettingsButtonClick(View v){
		Intent connectionSettingsIntent = new Intent(this, ConnectionSettingsActivity.class);
		startActivity(connectionSettingsIntent);
	}
	
	public void onChartsMoveClick(View v){
		final SettingsFragmentsAdaptiveActivity activity = this;
		// After the storage change completes, the storage panel of the current fragment is
		// refreshed.
		SettingsFragmentsAdaptiveActivity.confirmSdCardUse(this, new Runnable(){
			@Override
			public void run(){
				SettingsFragmentsAdaptiveActivity.updateStorageInfo(activity, currentFragment);
			}
		});
	}
	
	/**
	 * Returns to the caller with a result flag instead of opening a screen here.
	 */
	public void onNewscenterSettingsButtonClick(View v){
		Intent intent = new Intent();
		intent.putExtra("SettingsResultNewscenter", true);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	public void onSettingsButtonClick(View v){
		Intent instrumentSettingsIntent = new Intent(this, InstrumentSettingsActivity.class);
		startActivity(instrumentSettingsIntent);
	}
	
	
	/**
	 * Used in single-pane mode: unpresses the button for the old page, then derives the new page
	 * from the clicked button and replaces the container's fragment. The new page is also written
	 * to the static currentPage, so reopening the screen restores it.
	 */
	public void onMenuButtonClick(View v){
		View btn = findViewById(pageToButtonId(currentPage, compactLayout));
		btn.setPressed(false);
		currentPage = buttonIdToPage(v.getId(), compactLayout);
		currentFragment = createPageFragment(currentPage, compactLayout);
		
		getSupportFragmentManager().beginTransaction().replace(fragmentContainerId, currentFragment).commit();
	}
	
	public void onButtonConnectAccountClick(View view){

		Intent intent = new Intent(this, ConnectUserAccountActivity.class);
		startActivity(intent);
	}
	
	public void onSettingsHelpClick(View view){
		String url = "http://www.chartapp.example/apps";
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // This is called when the Home (Up) button is pressed
	            // in the Action Bar.
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	    }

	    return super.onOptionsItemSelected(item);
	}

	/**
	 * Only acts in single-pane mode; in paged mode there are no menu buttons to press, and a
	 * missing button is ignored.
	 */
	public void highlightCurrentButton(){
		if(singlePaneMode){
			View btn = (Button)findViewById(pageToButtonId(currentPage, compactLayout));
			if(btn != null)	btn.setPressed(true);
		}
	}


}
