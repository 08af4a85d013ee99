/*
 * Shows a settings screen as one ListView in which section title rows and setting rows are
 * interleaved, built from a list of sections that each hold a title and integer setting codes. The
 * adapter and the item click listener turn a flat list position into a title or a code by the same
 * walk over the sections. The code then decides how the row is drawn and what a tap does. Value
 * settings open a radio-button dialog that writes the choice through PreferenceConfig and
 * refreshes the adapter so the row reads the new value, and the notification row toggles in place.
 * Sync rows ask first and run an AsyncTask behind a shared progress dialog, while the about and
 * log upload rows open plain dialogs.
 */
package com.ralvovex.android.spritezero.ui.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvovex.android.common.extensions.GSFExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.ui.tasks.LogUploaderAsynTask;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The adapter and the item click listener both read _preferenceSections on every call, so onCreate
 * must finish building that list before the adapter is attached to the ListView.
 */
public class AtvPreference extends FmAbstractActivity {
	/**
	 * Setting codes stored in each section's PreferenceEvents and switched on when rows are drawn
	 * and tapped. They are final with constant initializers, so they can serve as case labels, and
	 * each value must stay distinct because a switch cannot repeat a label. The order in which
	 * rows appear comes from onCreate, not from these numbers.
	 */
	private final int SYNC_COMPANY_SETTING = 1;
	private final int MAP_REFRESH_INTERVAL = 2;
	private final int ALERT_PULLING_INTERVAL = 3;
	private final int HISTORY_DEFAULT_PERIOD = 4;
	private final int NOTIFICATION = 5;
	private final int ABOUT = 6;
	private final int LOG_UPLOAD = 7;
	private final int SYNC_POI = 0;
	private final int LIVE_FLEET_PAGE_SIZE = 8;
	private final int MAX_ALERTS_TO_DOWNLOAD = 9;
	private final int FIND_NEAREST_RADIUS = 10;
	
	
	/**
	 * Sections in display order. The list is built only in onCreate after the data-loaded check,
	 * so it stays null when that check sends the user to the login page.
	 */
	private List<CSection> _preferenceSections;
	/**
	 * Kept in a field so that dialogs and the notification toggle can call notifyDataSetChanged
	 * after writing a setting.
	 */
	private AdpPreference _adpPreference;
	/**
	 * Shared by both sync tasks: each onPreExecute replaces it, and each onPostExecute dismisses
	 * whatever dialog it holds at that moment.
	 */
	private ProgressDialog _progressDialog;
	/**
	 * Set in onCreate. It is used by the POI row click and by both sync tasks.
	 */
	private CDataManager dataManager = null;

	private View _viewLogoHomeButton;

	/**
	 * One block of the list: a title row followed by one row per code in PreferenceEvents. A
	 * section with n codes takes n + 1 list positions.
	 */
	private class CSection {
		public String Title;
		public List<Integer> PreferenceEvents;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Taken before the try so that the catch block can still log and broadcast with it if
		// super.onCreate or layout inflation fails.
		final Context context = getApplicationContext();

		try {
			// inflate layout
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_preference);
			dataManager = CDataManager.getInstance(context);

			// Without loaded data, the login page is started and this one closes.
			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				// Go to login page if data is not loaded
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				// Finishing and returning here, before the sections and adapter exist, leaves this
				// activity with no list to draw while the login page takes over.
				finish();
				return;
			}

			TextView tvActionBar = (TextView) findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(getString(R.string.page_preference_action_bar));

			// define the sections
			_preferenceSections = new ArrayList<CSection>();
			CSection section1 = new CSection();
			section1
					.Title = getString(R.string.page_preference_company_setting_title);
			section1.PreferenceEvents = new ArrayList<Integer>();
			
			section1.PreferenceEvents.add(SYNC_COMPANY_SETTING);
			// The POI sync row is listed only when places are enabled, so section one has one or
			// two rows after its title.
			if(AppUIUtils.isPlacesEnabled(context)){
				section1.PreferenceEvents.add(SYNC_POI);
			}
			
			CSection section2 = new CSection();
			section2.Title = getString(R.string.page_preference_user_setting_title);
			section2.PreferenceEvents = new ArrayList<Integer>();
			section2.PreferenceEvents.add(LIVE_FLEET_PAGE_SIZE);
			section2.PreferenceEvents.add(MAP_REFRESH_INTERVAL);			
			// The pulling-interval row is added only when alerts are enabled and push
			// notifications are not supported. In every other case section two has no such row and
			// the alert pulling dialog cannot be reached.
			if(AppUIUtils.isAlertsEnabled(context) && !(GSFExt.IsPushNotificationSupported(context)) ) {
				section2.PreferenceEvents.add(ALERT_PULLING_INTERVAL);
			}
			section2.PreferenceEvents.add(MAX_ALERTS_TO_DOWNLOAD);
			section2.PreferenceEvents.add(HISTORY_DEFAULT_PERIOD);
			// The radius row is present only when find nearest is enabled. Its value text and
			// dialog also need a loaded user for the distance unit.
			if (AppUIUtils.isFindNearestEnabled(context)) {
				section2.PreferenceEvents.add(FIND_NEAREST_RADIUS);
			}
			section2.PreferenceEvents.add(NOTIFICATION);

			CSection section3 = new CSection();
			section3.Title = getString(R.string.page_preference_help_title);
			section3.PreferenceEvents = new ArrayList<Integer>();
			section3.PreferenceEvents.add(ABOUT);
			
			CSection section4 = new CSection();
			section4.Title = getString(R.string.page_preference_log_upload);
			section4.PreferenceEvents = new ArrayList<Integer>();
			section4.PreferenceEvents.add(LOG_UPLOAD);			

			// The order of these adds is the display order. With every optional row present,
			// section one has 2 codes (3 positions), section two has 7 (8 positions), and sections
			// three and four have 1 each (2 positions each), so the list has 15 positions in all.
			_preferenceSections.add(section1);
			_preferenceSections.add(section2);
			_preferenceSections.add(section3);
			_preferenceSections.add(section4);

			ListView listView = (ListView) findViewById(R.id.page_preference_center);
			_adpPreference = new AdpPreference();
			listView.setAdapter(_adpPreference);
			// The listener is a field created with the activity, and it resolves positions with
			// the same walk the adapter uses.
			listView.setOnItemClickListener(preferenceOnClickListener);

			_viewLogoHomeButton = (View) findViewById(R.id.control_action_bar_pebble);
			// Opens the home page on top of this one; this activity is not finished, so back
			// returns here.
			_viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.setClass(AtvPreference.this, AtvHome.class);
					startActivity(intent);
				}
			});
			
		} catch (Exception ex) {
			// Any failure during setup is logged and reported through the exception broadcast, and
			// the screen is left as far as it was built.
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, getClass()
					.getName());
		}
	}

	/**
	 * Adapter over a flat view of _preferenceSections. getItem, isEnabled and getView each repeat
	 * the same walk: within a section, position 0 is its title, 1 to n are its codes, and anything
	 * larger is reduced by n + 1 and tried on the next section. Any change to how positions are
	 * laid out must be made in all three methods and in preferenceOnClickListener together.
	 */
	private class AdpPreference extends BaseAdapter {
		@Override
		public int getCount() {
			// Counts one title plus one row per code for each section. With all optional rows
			// present this returns 3 + 8 + 2 + 2 = 15.
			int count = 0;
			for (CSection section : _preferenceSections) {
				count += section.PreferenceEvents.size() + 1;
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Returns the title String for a title position and the Integer code for a setting
			// row, so callers must check the type. A position past the last section leaves item
			// null.
			Object item = null;

			for (CSection section : _preferenceSections) {
				if (position == 0) {
					item = section.Title;
					break;
				} else {
					int sectionLength = 1 + section.PreferenceEvents.size();
					if (position < sectionLength) {
						// Worked example with 3 and 8 positions in the first two sections:
						// position 4 fails 4 < 3 and drops to 1, and in section two it returns the
						// code at index 0, the live fleet page size.
						item = section.PreferenceEvents.get(position - 1);
						break;
					} else {
						position -= sectionLength;
					}
				}
			}

			return item;
		}

		@Override
		public long getItemId(int position) {
			// The flat position itself serves as the id, so ids are stable only while the set of
			// sections and codes is unchanged.
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the ListView ask isEnabled for each row, which lets title rows
			// ignore taps and selection.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Title positions break out with false, and setting rows set true. Position 3 in the
			// example reaches section two as 0, which is its title, so that row is disabled.
			// Positions past the end also stay false.
			boolean isEnabled = false;

			for (CSection section : _preferenceSections) {
				if (position == 0) {
					break;
				} else {
					int sectionLength = 1 + section.PreferenceEvents.size();
					if (position < sectionLength) {
						isEnabled = true;
						break;
					} else {
						position -= sectionLength;
					}
				}
			}

			return isEnabled;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call and convertView is not reused, so a title
			// layout is never handed back for a setting position or the reverse.
			View view = null;
			for (CSection section : _preferenceSections) {
				if (position == 0) {
					view = getSectionTitleView(section);
					break;
				} else {
					int sectionLength = 1 + section.PreferenceEvents.size();
					if (position < sectionLength) {
						int preferenceEvent = section.PreferenceEvents
								.get(position - 1);
						view = getSectionEventView(preferenceEvent);
						break;
					} else {
						position -= sectionLength;
					}
				}
			}
			return view;
		}

		private View getSectionTitleView(CSection section) {
			// The title row is inflated without a parent; only its text is set from the section
			// title.
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			LinearLayout titleLayout = (LinearLayout) inflater.inflate(
					R.layout.page_preference_item_group, null);

			TextView titleView = (TextView) titleLayout
					.findViewById(R.id.page_preference_item_title);
			titleView.setText(section.Title);

			return titleLayout;
		}

		/**
		 * Builds one setting row. Every row gets its label; value settings also get the current
		 * value text and a visible image view, and the notification row shows a checkbox instead.
		 * Values are read from PreferenceConfig at draw time, so notifyDataSetChanged after a
		 * write is enough to show the new value.
		 */
		private View getSectionEventView(int preferenceEvent) {
			RelativeLayout eventLayout = null;
			try {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				eventLayout = (RelativeLayout) inflater.inflate(
						R.layout.page_preference_item, null);

				PreferenceConfig preferenceConfig = PreferenceConfig
						.getInstance(AtvPreference.this);

				switch (preferenceEvent) {
				case SYNC_COMPANY_SETTING:
					((TextView) eventLayout.findViewById(R.id.page_preference_item_label))
							.setText(getString(R.string.page_preference_company_setting_event));
					break;
					
				case HISTORY_DEFAULT_PERIOD:
					((TextView) eventLayout.findViewById(R.id.page_preference_item_label))
							.setText(getString(R.string.page_preference_history_default_period));
					int historyPeriod = PreferenceConfig.getInstance(
							AtvPreference.this).getHistoryDefaultPeriod();
					String historyPeriodValue = getString(R.string.page_preference_history_default_period_value);
					// Fills the [PERIOD] placeholder of the resource string with the stored
					// period. For a stored value of 2, every occurrence of the placeholder becomes
					// "2".
					String historyPeriodReplaced = historyPeriodValue.replace(
							"[PERIOD]", String.valueOf(historyPeriod));
					TextView hpTextView = ((TextView) eventLayout
							.findViewById(R.id.page_preference_item_value));
					hpTextView.setText(historyPeriodReplaced);
					ImageView hpImage = ((ImageView) eventLayout
							.findViewById(R.id.page_preference_item_imageview));
					hpImage.setVisibility(View.VISIBLE);
					break;

				case MAP_REFRESH_INTERVAL:
					((TextView) eventLayout.findViewById(R.id.page_preference_item_label))
							.setText(getString(R.string.page_preference_map_refresh_interval));

					int mapExpiry = PreferenceConfig.getInstance(
							AtvPreference.this).getMapRefreshInterval();
					String mapExpiryValue = getString(R.string.page_preference_map_refresh_interval_value);
					// Same placeholder approach with [INTERVAL]; the dialog for this setting
					// offers 30, 60 and 90 built from this same string.
					String mapExpiryReplaced = mapExpiryValue.replace(
							"[INTERVAL]", String.valueOf(mapExpiry));
					TextView teiTextView = ((TextView) eventLayout
							.findViewById(R.id.page_preference_item_value));
					teiTextView.setText(mapExpiryReplaced);
					ImageView teiImage = ((ImageView) eventLayout
							.findViewById(R.id.page_preference_item_imageview));
					teiImage.setVisibility(View.VISIBLE);
					break;

				case ALERT_PULLING_INTERVAL:
					((TextView) eventLayout.findViewById(R.id.page_preference_item_label))
							.setText(getString(R.string.page_preference_alert_pulling_interval));
					int alertSyncInterval = PreferenceConfig.getInstance(
							AtvPreference.this).getAlertPullingInterval();
					String alertSyncIntervalText = null;
					// Only 60, 300 and 900 map to a label; these are the three values the
					// pulling-interval dialog writes. Any other stored value leaves the text null,
					// so the value field shows nothing.
					switch (alertSyncInterval) {
					case 60:
						alertSyncIntervalText = getString(R.string.page_preference_alert_pulling_interval_1_minute);
						break;
					case 300:
						alertSyncIntervalText = getString(R.string.page_preference_alert_pulling_interval_5_minutes);
						break;
					case 900:
						alertSyncIntervalText = getString(R.string.page_preference_alert_pulling_interval_15_minutes);
						break;
					}
					((ImageView) eventLayout
							.findViewById(R.id.page_preference_item_imageview))
							.setVisibility(View.VISIBLE);
					((TextView) eventLayout.findViewById(R.id.page_preference_item_value))
							.setText(alertSyncIntervalText);
					break;

				case NOTIFICATION:
					((TextView) eventLayout.findViewById(R.id.page_preference_item_label))
							.setText(getString(R.string.page_preference_notification));
					((CheckBox) eventLayout
							.findViewById(R.id.page_preference_item_checkbox))
							.setVisibility(View.VISIBLE);
					// The value text and the checkbox are both set from this one stored flag, so
					// they always agree after a redraw.
					boolean notificationActive = PreferenceConfig.getInstance(
							AtvPreference.this).getNotificationActive();
					if (notificationActive) {
						((TextView) eventLayout.findViewById(R.id.page_preference_item_value))
								.setText(getString(R.string.page_preference_notification_active));
						((CheckBox) eventLayout
								.findViewById(R.id.page_preference_item_checkbox))
								.setChecked(true);
					} else {
						((TextView) eventLayout.findViewById(R.id.page_preference_item_value))
								.setText(getString(R.string.page_preference_notification_inactive));
						((CheckBox) eventLayout
								.findViewById(R.id.page_preference_item_checkbox))
								.setChecked(false);
					}
					break;

				case ABOUT:
					((TextView) eventLayout.findViewById(R.id.page_preference_item_label))
							.setText(getString(R.string.page_preference_about));
					break;
				case LOG_UPLOAD:
					((TextView) eventLayout.findViewById(R.id.page_preference_item_label))
					.setText(getString(R.string.page_preference_log_upload));
					break;
				case LIVE_FLEET_PAGE_SIZE:
					((TextView) eventLayout.findViewById(R.id.page_preference_item_label))
							.setText(getString(R.string.page_preference_live_fleet_page_size));
					
					// Reads the page size through the PreferenceConfig instance fetched once at
					// the top of this method, and fills the [NUMBER] placeholder with it.
					int lpSize = preferenceConfig.getLiveFleetPageSize();
					String lpSizeValue = getString(R.string.page_preference_live_fleet_page_size_value);
					String lpSizeValueReplaced = lpSizeValue.replace("[NUMBER]", String.valueOf(lpSize));
					TextView lpTextView = ((TextView) eventLayout
							.findViewById(R.id.page_preference_item_value));
					lpTextView.setText(lpSizeValueReplaced);
					ImageView lpImage = ((ImageView) eventLayout
							.findViewById(R.id.page_preference_item_imageview));
					lpImage.setVisibility(View.VISIBLE);	
					break;
					
				case MAX_ALERTS_TO_DOWNLOAD:
					((TextView) eventLayout.findViewById(R.id.page_preference_item_label))
							.setText(getString(R.string.page_preference_maximum_alerts_to_download));
					
					// The [MAX] placeholder is filled with the stored limit; the dialog for this
					// setting writes 50, 100, 250 or 500.
					int alertsToDownload = preferenceConfig.getMaxAlertsToDownload();
					String alertsToDownloadReplace = getString(R.string.page_preference_maximum_alerts_to_download_value);
					TextView mxTextView = ((TextView) eventLayout
							.findViewById(R.id.page_preference_item_value));
					mxTextView.setText(alertsToDownloadReplace.replace("[MAX]", String.valueOf(alertsToDownload)));
					ImageView mxImage = ((ImageView) eventLayout
							.findViewById(R.id.page_preference_item_imageview));
					mxImage.setVisibility(View.VISIBLE);
					break;
					
				case FIND_NEAREST_RADIUS:
					((TextView) eventLayout.findViewById(R.id.page_preference_item_label))
							.setText(getString(R.string.page_preference_find_nearest_radius));
					
					int radius = preferenceConfig.getFindNearestRadius();
					
					// The unit comes from the loaded user and is lower-cased; "km" is shown as is,
					// and any other unit gets an "s" appended. For radius 50 and unit "KM" the
					// text is "50km", and for unit "Mile" it is "50miles".
					String distanceUnit = CDataManager.getInstance(getApplicationContext()).getUser().getDistanceUnit().toLowerCase();
					String radiusValue = radius + (distanceUnit.equals("km")?distanceUnit:distanceUnit+"s");
					TextView mTextView = ((TextView) eventLayout
							.findViewById(R.id.page_preference_item_value));
					mTextView.setText(radiusValue);
					ImageView mImage = ((ImageView) eventLayout
							.findViewById(R.id.page_preference_item_imageview));
					mImage.setVisibility(View.VISIBLE);
					break;
				case SYNC_POI:
					((TextView) eventLayout.findViewById(R.id.page_preference_item_label))
							.setText(getString(R.string.page_preference_poi_event));
					break;
				}
			} catch (Exception ex) {
				// Inside the adapter getClass() names the adapter class in the broadcast. The
				// method still returns whatever layout was built, which is null if inflation
				// itself failed.
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(
						getApplicationContext(), true, getClass().getName());
			}

			return eventLayout;
		}
	}

	/**
	 * Dispatches a tapped setting code. Value settings open their dialog, the notification flag is
	 * flipped at once, the sync codes ask for confirmation first, and about and log upload open
	 * their own dialogs. Title rows never reach this method because the item listener stops on
	 * them.
	 */
	private void preferenceEventOnClickListener(int preferenceEvent) {
		try {
			switch (preferenceEvent) {
			case LIVE_FLEET_PAGE_SIZE:
				showLiveFleetPageSizeDialog();
				break;
			case MAP_REFRESH_INTERVAL:
				showMapRefreshIntervalDialog();
				break;
			case ALERT_PULLING_INTERVAL:
				showAlertPullingIntervalDialog();
				break;
			case HISTORY_DEFAULT_PERIOD:
				showHistoryDefaultPeriodDialog();
				break;
				
			case MAX_ALERTS_TO_DOWNLOAD:
				showMaxAlertDownloadDialog();
				break;
				
			case FIND_NEAREST_RADIUS:
				showFindNearestRadiusDialog();
				break;

			case NOTIFICATION:
				boolean notificationActive = PreferenceConfig.getInstance(this)
						.getNotificationActive();
				PreferenceConfig.getInstance(this).setNotificationActive(
						!notificationActive);
				// Redraws the rows so the notification row reads the flipped flag and updates both
				// its text and its checkbox.
				_adpPreference.notifyDataSetChanged();
				break;

			case SYNC_COMPANY_SETTING:
				AlertDialog syncCompanySettingAlertDialog = new AlertDialog.Builder(
						this).create();
				syncCompanySettingAlertDialog
						.setMessage(getString(R.string.page_preference_company_setting_question));
				// Only the yes button starts the company settings task; the no button has an empty
				// handler, so the dialog just closes.
				syncCompanySettingAlertDialog.setButton(
						getString(R.string.alert_dialog_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								new UpdateCompanySettingTask().execute();
							}
						});
				syncCompanySettingAlertDialog.setButton2(
						getString(R.string.alert_dialog_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				syncCompanySettingAlertDialog.show();
				break;
				
			case SYNC_POI:
				// POI sync is offered only when the POI database already exists. Otherwise an
				// information dialog is shown and no task is started.
				boolean isPoiExist = dataManager.doesPoiDbExist(getApplicationContext());
				if (isPoiExist) {
					AlertDialog syncPOIQuestionDialog = new AlertDialog.Builder(this).create();
					syncPOIQuestionDialog.setMessage(getString(R.string.page_preference_poi_question));
					syncPOIQuestionDialog.setButton(getString(R.string.alert_dialog_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new UpdatePOITask().execute();
						}
					});
					syncPOIQuestionDialog.setButton2(getString(R.string.alert_dialog_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					syncPOIQuestionDialog.show();
				}
				else {
					AlertDialog syncPOINotExistDialog = new AlertDialog.Builder(this).create();
					syncPOINotExistDialog.setMessage(getString(R.string.page_preference_pois_being_download));
					syncPOINotExistDialog.setButton(getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					syncPOINotExistDialog.show();
				}
				break;

			case ABOUT:
				showAbout();
				break;
				
			case LOG_UPLOAD:
				// The activity hosts the dialog, and the application context is what the upload
				// task later receives.
				showLogUploadDialog(this, getApplicationContext());
				
				break;

			}
		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					getClass().getName());
		}
	}

	/**
	 * Created with the activity, before onCreate runs; it reads _preferenceSections only when a
	 * row is tapped. It walks positions the same way as the adapter, and a title position breaks
	 * out at once, so only setting rows reach preferenceEventOnClickListener.
	 */
	private AdapterView.OnItemClickListener preferenceOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				Iterator<CSection> iterator = _preferenceSections.iterator();
				while (iterator.hasNext()) {
					CSection section = iterator.next();
					if (position == 0) {
						break;
					} else {
						int sectionLength = 1 + section.PreferenceEvents.size();
						if (position < sectionLength) {
							int preferenceEvent = section.PreferenceEvents
									.get(position - 1);
							preferenceEventOnClickListener(preferenceEvent);
							break;
						} else {
							position -= sectionLength;
						}
					}
				}
			} catch (Exception ex) {
				// Here getClass() names the anonymous listener class, not the activity.
				CLogger.getInstance(getApplicationContext()).logError(
						"Exception caught", ex);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(),
						true, getClass().getName());
			}
		}
	};

	/**
	 * onPreExecute and onPostExecute run on the UI thread around doInBackground, which runs on a
	 * worker thread. The progress dialog is indeterminate and not cancelable, so the screen stays
	 * blocked until the sync returns.
	 */
	private class UpdatePOITask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			_progressDialog = ProgressDialog.show(AtvPreference.this, "",
					getString(R.string.alert_dialog_progressing), true, false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The data manager reports success as a primitive boolean, so the boxed result passed
			// to onPostExecute is never null.
			boolean success = dataManager.doDynamicPoiSync();
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {

			if (_progressDialog != null) {
				_progressDialog.dismiss();
			}
			String msg;

			if (success) {
				msg = getString(R.string.page_preference_poi_sync_success);
			} else {
				msg = getString(R.string.page_preference_poi_sync_fail);
			}

			// Both outcomes are shown through the same error dialog helper; only the message
			// differs.
			AppUIUtils.showErrorDialog(AtvPreference.this, msg);
		}
	}
	
	/**
	 * Same shape as the POI task: a blocking progress dialog, the update on a worker thread with
	 * the activity passed to updateCompanyParameters, and a result message afterwards.
	 */
	private class UpdateCompanySettingTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			_progressDialog = ProgressDialog.show(AtvPreference.this, "",
					getString(R.string.alert_dialog_progressing), true, false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = dataManager.updateCompanyParameters(AtvPreference.this);

			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {

			if (_progressDialog != null) {
				_progressDialog.dismiss();
			}
			String msg;

			if (success) {
				msg = getString(R.string.page_preference_company_setting_sync_success);
			} else {
				msg = getString(R.string.page_preference_company_setting_sync_fail);
			}

			AppUIUtils.showErrorDialog(AtvPreference.this, msg);
		}
	}

	/**
	 * Offers 50, 100, 250 and 500 as radio buttons and pre-checks the one equal to the stored
	 * value. On OK it writes the checked value and refreshes the list. If the stored value is none
	 * of these, no button starts checked.
	 */
	private void showMaxAlertDownloadDialog() {
		try {
			final PreferenceConfig preferenceConfig = PreferenceConfig
					.getInstance(this);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.page_preference_alert_download_limit));
			final ScrollView scrollView = new ScrollView(this);

			final RadioGroup rgItem = new RadioGroup(this);
			rgItem.setOrientation(RadioGroup.VERTICAL);

			int left = 40;
			// Converts 40 and 16 density-independent units to pixels by the screen density,
			// truncating the result. At density 1.5 this gives 60 and 24, and at density 2.0 it
			// gives 80 and 32.
			left = Float.valueOf(
					left * getResources().getDisplayMetrics().density)
					.intValue();
			final int left_static = left;
			int right = 16;
			right = Float.valueOf(
					right * getResources().getDisplayMetrics().density)
					.intValue();
			final int right_static = right;
			String pageSizeReplace = "";

			// One resource string with a [NUMBER] placeholder serves as the label for all four
			// buttons.
			pageSizeReplace = getString(R.string.page_preference_maximum_alerts_to_download_dialog);
			final RadioButton rbItem1 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem1.setLayoutParams(rbItempParams1);
			rbItem1.setPadding(left_static, 0, right_static, 0);
			rbItem1.setText(pageSizeReplace.replace("[NUMBER]",
					String.valueOf(50)));
			// RadioGroup gives each added button that has no id one of its own, and the OK handler
			// compares those ids against getCheckedRadioButtonId.
			rgItem.addView(rbItem1, 0);

			final RadioButton rbItem2 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem2.setLayoutParams(rbItempParams2);
			rbItem2.setPadding(left_static, 0, right_static, 0);
			rbItem2.setText(pageSizeReplace.replace("[NUMBER]",
					String.valueOf(100)));
			rgItem.addView(rbItem2, 1);

			final RadioButton rbItem3 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams3 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem3.setLayoutParams(rbItempParams3);
			rbItem3.setPadding(left_static, 0, right_static, 0);
			rbItem3.setText(pageSizeReplace.replace("[NUMBER]",
					String.valueOf(250)));
			rgItem.addView(rbItem3, 2);

			final RadioButton rbItem4 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams4 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem4.setLayoutParams(rbItempParams4);
			rbItem4.setPadding(left_static, 0, right_static, 0);
			rbItem4.setText(pageSizeReplace.replace("[NUMBER]",
					String.valueOf(500)));
			rgItem.addView(rbItem4, 3);

			// The buttons are checked only after they have been added to the group, so the group
			// records which one is checked.
			switch (preferenceConfig.getMaxAlertsToDownload()) {
			case 50:
				rbItem1.setChecked(true);
				break;
			case 100:
				rbItem2.setChecked(true);
				break;
			case 250:
				rbItem3.setChecked(true);
				break;
			case 500:
				rbItem4.setChecked(true);
				break;
			}

			scrollView.addView(rgItem);
			builder.setView(scrollView);
			builder.setPositiveButton(
					getString(R.string.dialog_button_text_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							PreferenceConfig preferenceConfig = PreferenceConfig
									.getInstance(AtvPreference.this);
							// The checked button decides the value written. With nothing checked,
							// getCheckedRadioButtonId matches no button and nothing is stored.
							for (int i = 0; i < rgItem.getChildCount(); i++) {
								if (rgItem.getCheckedRadioButtonId() == rbItem1
										.getId()) {
									preferenceConfig.setMaxAlertsToDownload(50);
									_adpPreference.notifyDataSetChanged();
								} else if (rgItem.getCheckedRadioButtonId() == rbItem2
										.getId()) {
									preferenceConfig
											.setMaxAlertsToDownload(100);
									_adpPreference.notifyDataSetChanged();
								} else if (rgItem.getCheckedRadioButtonId() == rbItem3
										.getId()) {
									preferenceConfig
											.setMaxAlertsToDownload(250);
									_adpPreference.notifyDataSetChanged();
								} else if (rgItem.getCheckedRadioButtonId() == rbItem4
										.getId()) {
									preferenceConfig
											.setMaxAlertsToDownload(500);
									_adpPreference.notifyDataSetChanged();
								}
							}
						}
					});
			// Cancel has an empty handler; the dialog closes and the stored value is unchanged.
			builder.setNegativeButton(
					getString(R.string.dialog_button_text_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.create().show();
		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					getClass().getName());
		}
	}
	
	/**
	 * Offers page sizes 100, 250, 500, 750 and 1000. The labels use the same resource string as
	 * the row's value text, so each option reads like the row will after saving.
	 */
	private void showLiveFleetPageSizeDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.page_preference_live_fleet_page_size_dialog));
			final ScrollView scrollView = new ScrollView(this);
			
			final RadioGroup rgItem = new RadioGroup(this);
			rgItem.setOrientation(RadioGroup.VERTICAL);

			int left = 40;
			left = Float.valueOf(left * getResources().getDisplayMetrics().density).intValue();
			final int left_static = left;
			int right = 16;
			right = Float.valueOf(right * getResources().getDisplayMetrics().density).intValue();
			final int right_static = right;
			String pageSizeReplace = "";

			pageSizeReplace = getString(R.string.page_preference_live_fleet_page_size_value);
			final RadioButton rbItem1 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem1.setLayoutParams(rbItempParams1);
			rbItem1.setPadding(left_static, 0, right_static, 0);
			rbItem1.setText(pageSizeReplace.replace("[NUMBER]", String.valueOf(100)));
			rgItem.addView(rbItem1, 0);
			
			final RadioButton rbItem2 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem2.setLayoutParams(rbItempParams2);
			rbItem2.setPadding(left_static, 0, right_static, 0);
			rbItem2.setText(pageSizeReplace.replace("[NUMBER]", String.valueOf(250)));
			rgItem.addView(rbItem2, 1);
			
			final RadioButton rbItem3 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem3.setLayoutParams(rbItempParams3);
			rbItem3.setPadding(left_static, 0, right_static, 0);
			rbItem3.setText(pageSizeReplace.replace("[NUMBER]", String.valueOf(500)));
			rgItem.addView(rbItem3, 2);			
			
			final RadioButton rbItem4 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem4.setLayoutParams(rbItempParams4);
			rbItem4.setPadding(left_static, 0, right_static, 0);
			rbItem4.setText(pageSizeReplace.replace("[NUMBER]", String.valueOf(750)));
			rgItem.addView(rbItem4, 3);			
			
			final RadioButton rbItem5 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem5.setLayoutParams(rbItempParams5);
			rbItem5.setPadding(left_static, 0, right_static, 0);
			rbItem5.setText(pageSizeReplace.replace("[NUMBER]", String.valueOf(1000)));
			rgItem.addView(rbItem5, 4);	
			
			// A stored size outside the five options leaves every button unchecked.
			int lc = PreferenceConfig.getInstance(this).getLiveFleetPageSize();
			
			if(lc==100) {
				rbItem1.setChecked(true);
			} else if(lc==250) {
				rbItem2.setChecked(true);
			} else if(lc==500) {
				rbItem3.setChecked(true);
			} else if(lc==750) {
				rbItem4.setChecked(true);
			} else if(lc==1000) {
				rbItem5.setChecked(true);
			}
			
			scrollView.addView(rgItem);
			builder.setView(scrollView);
			builder.setPositiveButton(getString(R.string.dialog_button_text_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Writes the size of the checked button through PreferenceConfig and
							// redraws the list; with no button checked nothing is written.
							for (int i = 0; i < rgItem.getChildCount(); i++) {
								if (rgItem.getCheckedRadioButtonId() == rbItem1.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setLiveFleetPageSize(100);
									_adpPreference.notifyDataSetChanged();
								}
								else if (rgItem.getCheckedRadioButtonId() == rbItem2.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setLiveFleetPageSize(250);
									_adpPreference.notifyDataSetChanged();
								}
								else if (rgItem.getCheckedRadioButtonId() == rbItem3.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setLiveFleetPageSize(500);
									_adpPreference.notifyDataSetChanged();
								}
								else if (rgItem.getCheckedRadioButtonId() == rbItem4.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setLiveFleetPageSize(750);
									_adpPreference.notifyDataSetChanged();
								}
								else if (rgItem.getCheckedRadioButtonId() == rbItem5.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setLiveFleetPageSize(1000);
									_adpPreference.notifyDataSetChanged();
								}
							} 
						}
					});
			builder.setNegativeButton(getString(R.string.dialog_button_text_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.create().show();
		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}
	
	/**
	 * Offers refresh intervals 30, 60 and 90, labelled with the row's own [INTERVAL] string, and
	 * works like the other option dialogs.
	 */
	private void showMapRefreshIntervalDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.page_preference_map_refresh_interval_dialog));
			final ScrollView scrollView = new ScrollView(this);
			
			final RadioGroup rgItem = new RadioGroup(this);
			rgItem.setOrientation(RadioGroup.VERTICAL);

			int left = 40;
			left = Float.valueOf(left * getResources().getDisplayMetrics().density).intValue();
			final int left_static = left;
			int right = 16;
			right = Float.valueOf(right * getResources().getDisplayMetrics().density).intValue();
			final int right_static = right;
			String mapRefreshReplace = "";

			mapRefreshReplace = getString(R.string.page_preference_map_refresh_interval_value);

			final RadioButton rbItem1 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem1.setLayoutParams(rbItempParams1);
			rbItem1.setPadding(left_static, 0, right_static, 0);
			rbItem1.setText(mapRefreshReplace.replace("[INTERVAL]", String.valueOf(30)));
			rgItem.addView(rbItem1, 0);
			
			final RadioButton rbItem2 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem2.setLayoutParams(rbItempParams2);
			rbItem2.setPadding(left_static, 0, right_static, 0);
			rbItem2.setText(mapRefreshReplace.replace("[INTERVAL]", String.valueOf(60)));
			rgItem.addView(rbItem2, 1);
			
			final RadioButton rbItem3 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem3.setLayoutParams(rbItempParams3);
			rbItem3.setPadding(left_static, 0, right_static, 0);
			rbItem3.setText(mapRefreshReplace.replace("[INTERVAL]", String.valueOf(90)));
			rgItem.addView(rbItem3, 2);
			
			// Pre-checks the button matching the stored interval; any other value leaves all three
			// unchecked.
			int mapRI = PreferenceConfig.getInstance(this).getMapRefreshInterval();
			
			if(mapRI==30) {
				rbItem1.setChecked(true);
			} else if(mapRI==60) {
				rbItem2.setChecked(true);
			} else if (mapRI==90) {
				rbItem3.setChecked(true);
			} 
			
			scrollView.addView(rgItem);
			builder.setView(scrollView);
			builder.setPositiveButton(getString(R.string.dialog_button_text_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Each branch writes one of the three intervals and redraws the list
							// so the map refresh row shows it.
							for (int i = 0; i < rgItem.getChildCount(); i++) {
								if (rgItem.getCheckedRadioButtonId() == rbItem1.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setMapRefreshInterval(30);
									_adpPreference.notifyDataSetChanged();
								}
								else if (rgItem.getCheckedRadioButtonId() == rbItem2.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setMapRefreshInterval(60);
									_adpPreference.notifyDataSetChanged();
								}
								else if (rgItem.getCheckedRadioButtonId() == rbItem3.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setMapRefreshInterval(90);
									_adpPreference.notifyDataSetChanged();
								}
								} 
						}
					});
			builder.setNegativeButton(getString(R.string.dialog_button_text_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.create().show();
		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}
	
	/**
	 * Offers pulling intervals 60, 300 and 900. The labels are the same three strings the row uses
	 * to show the stored value, so the row and the dialog stay in step.
	 */
	private void showAlertPullingIntervalDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.page_preference_alert_pulling_interval_dialog));
			final ScrollView scrollView = new ScrollView(this);
			
			final RadioGroup rgItem = new RadioGroup(this);
			rgItem.setOrientation(RadioGroup.VERTICAL);

			int left = 40;
			left = Float.valueOf(left * getResources().getDisplayMetrics().density).intValue();
			final int left_static = left;
			int right = 16;
			right = Float.valueOf(right * getResources().getDisplayMetrics().density).intValue();
			final int right_static = right;

			final RadioButton rbItem1 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem1.setLayoutParams(rbItempParams1);
			rbItem1.setPadding(left_static, 0, right_static, 0);
			rbItem1.setText(getString(R.string.page_preference_alert_pulling_interval_1_minute));
			rgItem.addView(rbItem1, 0);
			
			final RadioButton rbItem2 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem2.setLayoutParams(rbItempParams2);
			rbItem2.setPadding(left_static, 0, right_static, 0);
			rbItem2.setText(getString(R.string.page_preference_alert_pulling_interval_5_minutes));
			rgItem.addView(rbItem2, 1);
			
			final RadioButton rbItem3 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem3.setLayoutParams(rbItempParams3);
			rbItem3.setPadding(left_static, 0, right_static, 0);
			rbItem3.setText(getString(R.string.page_preference_alert_pulling_interval_15_minutes));
			rgItem.addView(rbItem3, 2);
			
			// The stored interval is matched against the same three numbers the OK handler writes.
			int pi = PreferenceConfig.getInstance(this).getAlertPullingInterval();
			
			if(pi==60) {
				rbItem1.setChecked(true);
			} else if(pi==300) {
				rbItem2.setChecked(true);
			} else if(pi==900) {
				rbItem3.setChecked(true);
			}
			
			scrollView.addView(rgItem);
			builder.setView(scrollView);
			builder.setPositiveButton(getString(R.string.dialog_button_text_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							for (int i = 0; i < rgItem.getChildCount(); i++) {
								if (rgItem.getCheckedRadioButtonId() == rbItem1.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setAlertPullingInterval(60);
									_adpPreference.notifyDataSetChanged();
								}
								else if (rgItem.getCheckedRadioButtonId() == rbItem2.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setAlertPullingInterval(300);
									_adpPreference.notifyDataSetChanged();
								}
								else if (rgItem.getCheckedRadioButtonId() == rbItem3.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setAlertPullingInterval(900);
									_adpPreference.notifyDataSetChanged();
								}
							} 
						}
					});
			builder.setNegativeButton(getString(R.string.dialog_button_text_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.create().show();
		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true,
					getClass().getName());
		}
	}

	/**
	 * Offers default periods 1, 2 and 3, each put into the [PERIOD] placeholder of the string the
	 * row itself uses.
	 */
	private void showHistoryDefaultPeriodDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.page_preference_history_default_period_dialog));
			final ScrollView scrollView = new ScrollView(this);
			
			final RadioGroup rgItem = new RadioGroup(this);
			rgItem.setOrientation(RadioGroup.VERTICAL);

			int left = 40;
			left = Float.valueOf(left * getResources().getDisplayMetrics().density).intValue();
			final int left_static = left;
			int right = 16;
			right = Float.valueOf(right * getResources().getDisplayMetrics().density).intValue();
			final int right_static = right;
			String periodReplace = "";

			periodReplace = getString(R.string.page_preference_history_default_period_value);

			final RadioButton rbItem1 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem1.setLayoutParams(rbItempParams1);
			rbItem1.setPadding(left_static, 0, right_static, 0);
			rbItem1.setText(periodReplace.replace("[PERIOD]", "1"));
			rgItem.addView(rbItem1, 0);
			
			final RadioButton rbItem2 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem2.setLayoutParams(rbItempParams2);
			rbItem2.setPadding(left_static, 0, right_static, 0);
			rbItem2.setText(periodReplace.replace("[PERIOD]", "2"));
			rgItem.addView(rbItem2, 1);
			
			final RadioButton rbItem3 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem3.setLayoutParams(rbItempParams3);
			rbItem3.setPadding(left_static, 0, right_static, 0);
			rbItem3.setText(periodReplace.replace("[PERIOD]", "3"));
			rgItem.addView(rbItem3, 2);
			
			// A stored period outside 1 to 3 leaves every button unchecked.
			int hd = PreferenceConfig.getInstance(this).getHistoryDefaultPeriod();
			
			if(hd==1) {
				rbItem1.setChecked(true);
			} else if(hd==2) {
				rbItem2.setChecked(true);
			} else if(hd==3) {
				rbItem3.setChecked(true);
			}
			
			scrollView.addView(rgItem);
			builder.setView(scrollView);
			builder.setPositiveButton(getString(R.string.dialog_button_text_ok), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Writes 1, 2 or 3 according to the checked button and redraws the
							// history row.
							for (int i = 0; i < rgItem.getChildCount(); i++) {
								if (rgItem.getCheckedRadioButtonId() == rbItem1.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setHistoryDefaultPeriod(1);
									_adpPreference.notifyDataSetChanged();
								}
								else if (rgItem.getCheckedRadioButtonId() == rbItem2.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setHistoryDefaultPeriod(2);
									_adpPreference.notifyDataSetChanged();
								}
								else if (rgItem.getCheckedRadioButtonId() == rbItem3.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setHistoryDefaultPeriod(3);
									_adpPreference.notifyDataSetChanged();
								}
							} 
						}
					});
			
			builder.setNegativeButton(getString(R.string.dialog_button_text_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			
			builder.create().show();
		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}

	/**
	 * Offers radii 25, 50, 100, 150 and 200 in the user's distance unit. It reads the current user
	 * from CDataManager, so it depends on loaded user data just like the radius row does.
	 */
	private void showFindNearestRadiusDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.page_preference_find_nearest_radius_dialog));
			final ScrollView scrollView = new ScrollView(this);
			
			final RadioGroup rgItem = new RadioGroup(this);
			rgItem.setOrientation(RadioGroup.VERTICAL);

			int left = 40;
			left = Float.valueOf(left * getResources().getDisplayMetrics().density).intValue();
			final int left_static = left;
			int right = 16;
			right = Float.valueOf(right * getResources().getDisplayMetrics().density).intValue();
			final int right_static = right;

			String distanceUnit = CDataManager.getInstance(getApplicationContext()).getUser().getDistanceUnit().toLowerCase();
			
			final RadioButton rbItem1 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem1.setLayoutParams(rbItempParams1);
			rbItem1.setPadding(left_static, 0, right_static, 0);
			// The label puts a space between number and unit, unlike the row text. For unit "km"
			// the first option reads "25 km", and for unit "mile" it reads "25 miles".
			rbItem1.setText(25 + " " + (distanceUnit.equals("km")?distanceUnit:distanceUnit+"s"));
			rgItem.addView(rbItem1, 0);
			
			final RadioButton rbItem2 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem2.setLayoutParams(rbItempParams2);
			rbItem2.setPadding(left_static, 0, right_static, 0);
			rbItem2.setText(50 + " " + (distanceUnit.equals("km")?distanceUnit:distanceUnit+"s"));
			rgItem.addView(rbItem2, 1);
			
			final RadioButton rbItem3 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem3.setLayoutParams(rbItempParams3);
			rbItem3.setPadding(left_static, 0, right_static, 0);
			rbItem3.setText(100 + " " + (distanceUnit.equals("km")?distanceUnit:distanceUnit+"s"));
			rgItem.addView(rbItem3, 2);
			
			final RadioButton rbItem4 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem4.setLayoutParams(rbItempParams4);
			rbItem4.setPadding(left_static, 0, right_static, 0);
			rbItem4.setText(150 + " " + (distanceUnit.equals("km")?distanceUnit:distanceUnit+"s"));
			rgItem.addView(rbItem4, 3);
			
			final RadioButton rbItem5 = new RadioButton(this);
			RelativeLayout.LayoutParams rbItempParams5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			rbItem5.setLayoutParams(rbItempParams5);
			rbItem5.setPadding(left_static, 0, right_static, 0);
			rbItem5.setText(200 + " " + (distanceUnit.equals("km")?distanceUnit:distanceUnit+"s"));
			rgItem.addView(rbItem5, 4);
			
			
			// Pre-checks the button whose number equals the stored radius; other values leave
			// every button unchecked.
			int r = PreferenceConfig.getInstance(this).getFindNearestRadius();
			
			if(r==25) {
				rbItem1.setChecked(true);
			} else if(r==50) {
				rbItem2.setChecked(true);
			} else if(r==100) {
				rbItem3.setChecked(true);
			}else if(r==150) {
				rbItem4.setChecked(true);
			}else if(r==200) {
				rbItem5.setChecked(true);
			}
			
			scrollView.addView(rgItem);
			builder.setView(scrollView);
			builder.setPositiveButton(getString(R.string.dialog_button_text_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Writes the radius of the checked button and redraws the list so the
							// radius row shows the new number with its unit.
							for (int i = 0; i < rgItem.getChildCount(); i++) {
								if (rgItem.getCheckedRadioButtonId() == rbItem1.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setFindNearestRadius(25);
									_adpPreference.notifyDataSetChanged();
								}
								else if (rgItem.getCheckedRadioButtonId() == rbItem2.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setFindNearestRadius(50);
									_adpPreference.notifyDataSetChanged();
								}
								else if (rgItem.getCheckedRadioButtonId() == rbItem3.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setFindNearestRadius(100);
									_adpPreference.notifyDataSetChanged();
								}
								else if (rgItem.getCheckedRadioButtonId() == rbItem4.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setFindNearestRadius(150);
									_adpPreference.notifyDataSetChanged();
								}
								else if (rgItem.getCheckedRadioButtonId() == rbItem5.getId()) {
									PreferenceConfig.getInstance(AtvPreference.this).setFindNearestRadius(200);
									_adpPreference.notifyDataSetChanged();
								}
							} 
						}
					});
			builder.setNegativeButton(getString(R.string.dialog_button_text_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.create().show();
		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, getClass().getName());
		}
	}	
	
	
	private void showAbout() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.icon);
			builder.setTitle(getString(R.string.page_preference_about));
			ScrollView sv = new ScrollView(this);
			// Pixel padding is derived from density as in the option dialogs; for example, 15 and
			// 16 at density 2.0 become 30 and 32.
			int left = 15;
			left = Float.valueOf(
					left * getResources().getDisplayMetrics().density)
					.intValue();
			int right = 16;
			right = Float.valueOf(
					right * getResources().getDisplayMetrics().density)
					.intValue();
			LinearLayout aboutLayout = new LinearLayout(this);
			aboutLayout.setPadding(left, 0, right, 0);
			aboutLayout.setOrientation(LinearLayout.VERTICAL);
			// Reads the version name of this package; a failure to look it up lands in the catch
			// below, and then no dialog is shown.
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			TextView versionText = new TextView(this);
			versionText.setText(getString(R.string.page_preference_version)
					+ " " + pi.versionName);
			TextView copyrightText = new TextView(this);
			copyrightText
					.setText(getString(R.string.page_preference_copyright));
			aboutLayout.addView(versionText);
			aboutLayout.addView(copyrightText);
			sv.addView(aboutLayout);
			builder.setView(sv);
			builder.setPositiveButton(
					getString(R.string.dialog_button_text_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
			builder.create().show();
		} catch (Exception ex) {
			CLogger.getInstance(getApplicationContext()).logError(
					"Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(),
					true, getClass().getName());
		}
	}
	
	// log upload dialog
	private void showLogUploadDialog(final Activity activity,
									 final Context context) {
		// Unlike the other dialog methods this one has no try/catch, so an exception here reaches
		// the click dispatcher's catch.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String dialogText = context.getString(R.string.page_preference_log_upload_dialog_text);
		// Not cancelable, so the dialog closes only through the yes or no button.
		builder = builder.setMessage(dialogText)
				  		 .setCancelable(false);
		builder = builder.setPositiveButton(getString(R.string.dialog_button_text_yes),
										    new DialogInterface.OnClickListener() {
											    public void onClick(DialogInterface dialog, int id) {
											    	// The upload task is given the context passed in,
											    	// which the caller supplies as the application
											    	// context, and the dialog is closed right after the
											    	// task starts.
											    	LogUploaderAsynTask uploaderTask = new LogUploaderAsynTask();
												    uploaderTask.execute(context);
												    dialog.cancel();
										        }
										    });
		AlertDialog alert = builder.setNegativeButton(getString(R.string.dialog_button_text_no),
													  	new DialogInterface.OnClickListener() {
													      public void onClick(DialogInterface dialog, int id) {
													           dialog.cancel();
													      }
													  	}).create();
		// The title is set on the built dialog as a literal string rather than a resource.
		alert.setTitle("Log Upload");
		alert.show();
    }
	
}
