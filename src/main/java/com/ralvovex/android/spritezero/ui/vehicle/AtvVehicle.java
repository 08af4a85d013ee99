package com.ralvovex.android.spritezero.ui.vehicle;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovex.android.common.extensions.StringExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CJourney;
import com.ralvovex.android.spritezero.model.CPosition;
import com.ralvovex.android.spritezero.model.CSqVehicleGroup;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.model.CVehicleGroup;
import com.ralvovex.android.spritezero.model.CVehicleReport;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.alert.AtvAlert;
import com.ralvovex.android.spritezero.ui.control.CtrlQuickAction;
import com.ralvovex.android.spritezero.ui.history.AtvHistory;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.DateUtils;
import com.ralvovex.android.spritezero.utility.config.PreferenceConfig;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Live fleet: the vehicles with their last position, filtered by keyword and group, paged when the
 * fleet exceeds the preference's page size, with a quick action per vehicle and multi-select to the map.
 */
public class AtvVehicle extends FmAbstractActivity {

	private static final int VOICE_RECOGNITION_REQUEST_CODE = 100;
	private static final int FAVOURITE_LIMIT = 12;
	private static final int MULTI_SELECT_LIMIT = 10;

	private CDataManager dataManager = null;
	private boolean invokedBySqVehicleGroup = false;

	private View _viewActionBarGroup;
	private View _viewActionBarMulti;
	private View _viewSearchBarVoice;
	private EditText _etSearchKeyword;
	private RelativeLayout _rlGroup;
	private TextView _tvGroupText;
	private ImageView _ivGroupClose;
	private ListView _listView;
	private View _viewPagination;
	private View _btnPrev;
	private View _btnNext;
	private TextView _tvPage;
	private TextView _tvPageVehicles;
	private TextView _btnMultiMap;
	private ProgressDialog _progressDialog;

	private AdpVehicle _adpVehicle;
	private List<CVehicle> _vehicles = new ArrayList<CVehicle>();
	private List<CVehicle> _pageVehicles = new ArrayList<CVehicle>();
	private List<CVehicle> _multiSelected = new ArrayList<CVehicle>();
	private boolean _isMultiSelect = false;
	private int _page = 0;
	private String _keyword = "";
	private CVehicle _focusedVehicle;
	private CVehicleGroup _vehicleGroup;

	private IntentFilter _updateVehiclesFilter = new IntentFilter("com.ralvovex.android.spritezero.service.SvcUpdateVehicles");

	private final BroadcastReceiver _updateVehiclesReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getBooleanExtra("com.ralvovex.android.spritezero.service.SvcUpdateVehicles.IsSuccess", false)) {
				updateList();
			} else {
				AppUIUtils.showErrorDialog(AtvVehicle.this, getString(R.string.page_vehicle_request_load_error));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_vehicle);
			dataManager = CDataManager.getInstance(getApplicationContext());
			invokedBySqVehicleGroup = getIntent().getBooleanExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokedby", false);

			if (!((AppUIShareData) getApplication()).isDataLoaded()) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				return;
			}

			((TextView) findViewById(R.id.control_action_bar_label)).setText(getString(R.string.page_vehicle_action_bar));
			findViewById(R.id.control_action_bar_pebble).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(AtvVehicle.this, AtvHome.class);
					startActivity(intent);
				}
			});

			_viewActionBarGroup = findViewById(R.id.control_action_bar_button1);
			_viewActionBarGroup.setVisibility(View.VISIBLE);
			_viewActionBarGroup.setOnClickListener(viewOnClickListener);
			((ImageView) findViewById(R.id.control_action_bar_button1_image)).setImageResource(R.drawable.ico_control_action_bar_groups);
			_viewActionBarMulti = findViewById(R.id.control_action_bar_button2);
			_viewActionBarMulti.setVisibility(View.VISIBLE);
			_viewActionBarMulti.setOnClickListener(viewOnClickListener);
			((ImageView) findViewById(R.id.control_action_bar_button2_image)).setImageResource(R.drawable.ico_control_action_bar_multiselect);

			_viewSearchBarVoice = findViewById(R.id.page_vehicle_search_voice_button);
			_viewSearchBarVoice.setOnClickListener(viewOnClickListener);
			PackageManager pm = getPackageManager();
			_viewSearchBarVoice.setVisibility(pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() != 0 ? View.VISIBLE : View.GONE);
			_etSearchKeyword = (EditText) findViewById(R.id.page_vehicle_search_keyword);

			_rlGroup = (RelativeLayout) findViewById(R.id.page_vehicle_group);
			_tvGroupText = (TextView) findViewById(R.id.page_vehicle_group_text);
			_ivGroupClose = (ImageView) findViewById(R.id.page_vehicle_group_close);
			_ivGroupClose.setOnClickListener(viewOnClickListener);

			_viewPagination = findViewById(R.id.page_vehicle_pagination);
			_btnPrev = _viewPagination.findViewById(R.id.control_pagination_prev);
			_btnPrev.setOnClickListener(viewOnClickListener);
			_btnNext = _viewPagination.findViewById(R.id.control_pagination_next);
			_btnNext.setOnClickListener(viewOnClickListener);
			_tvPage = (TextView) _viewPagination.findViewById(R.id.control_pagination_page);
			_tvPageVehicles = (TextView) _viewPagination.findViewById(R.id.control_pagination_vehicle);

			_btnMultiMap = (TextView) findViewById(R.id.page_vehicle_bottom);
			_btnMultiMap.setOnClickListener(viewOnClickListener);

			_listView = (ListView) findViewById(R.id.page_vehicle_center);
			_adpVehicle = new AdpVehicle();
			_listView.setAdapter(_adpVehicle);
			_listView.setOnItemClickListener(vehicleOnClickListener);
			_etSearchKeyword.addTextChangedListener(searchKeywordTextWatcher);
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			registerReceiver(_updateVehiclesReceiver, _updateVehiclesFilter);
			_vehicleGroup = ((AppUIShareData) getApplication()).getVehicleGroup();
			// setText fires the watcher, which rebuilds the list
			_etSearchKeyword.setText(((AppUIShareData) getApplication()).GetVehicleSearchKeyword());
			_etSearchKeyword.setSelection(_etSearchKeyword.getText().length());
			int firstPosition = ((AppUIShareData) getApplication()).getVehicleFirstPosition();
			if (firstPosition >= 0) {
				_listView.setSelectionFromTop(firstPosition, ((AppUIShareData) getApplication()).getVehicleFirstTop());
			}
			_listView.requestFocus();
			dataManager.refreshVehicles(this);
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			unregisterReceiver(_updateVehiclesReceiver);
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("AtvVehicle.onPause unregister fail.");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches.size() > 0) {
				AppUIShareData shareData = (AppUIShareData) getApplication();
				shareData.setVehicleSearchKeyword(shareData.GetVehicleSearchKeyword() + matches.get(0));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, getString(R.string.page_vehicle_menu_refresh));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			dataManager.refreshVehicles(this);
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (invokedBySqVehicleGroup) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				((AppUIShareData) getApplication()).setVehicleGroup(null);
			}
			return super.onKeyDown(keyCode, event);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Rebuilds the list from the fleet by group and keyword, sorted by label, and shows the current page.
	 */
	private void updateList() {
		try {
			String keyword = _keyword.toLowerCase();
			_vehicles.clear();
			for (CVehicle vehicle : dataManager.getVehicles()) {
				if ((_vehicleGroup == null || _vehicleGroup.getVehicleIds().contains(vehicle.getId())) && vehicle.isMatch(keyword)) {
					_vehicles.add(vehicle);
				}
			}
			Collections.sort(_vehicles);

			if (_vehicleGroup != null) {
				_rlGroup.setBackgroundResource(AppUIUtils.getVehicleGroupBG(_vehicleGroup.getColorId()));
				_tvGroupText.setTextColor(AppUIUtils.getVehicleGroupTextColor(_vehicleGroup.getColorId()));
				_tvGroupText.setText(_vehicleGroup.getGroupName());
				_ivGroupClose.setImageResource(AppUIUtils.getVehicleGroupCloseButton(_vehicleGroup.getColorId()));
				_rlGroup.setVisibility(View.VISIBLE);
			} else {
				_rlGroup.setVisibility(View.GONE);
			}
			showPage();
		} catch (Exception e) {
			CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
		}
	}

	/**
	 * While paging, shows one page of the list and fetches its stale positions; otherwise shows all.
	 */
	private void showPage() {
		_pageVehicles.clear();
		if (dataManager.isPaging()) {
			int pageSize = PreferenceConfig.getInstance(this).getLiveFleetPageSize();
			int pages = Math.max(1, (_vehicles.size() + pageSize - 1) / pageSize);
			_page = Math.max(0, Math.min(_page, pages - 1));
			int from = _page * pageSize;
			int to = Math.min(from + pageSize, _vehicles.size());
			_pageVehicles.addAll(_vehicles.subList(from, to));
			_tvPage.setText(getString(R.string.page_vehicle_pagination_page).replace("[PAGE]", String.valueOf(_page + 1)).replace("[PAGES]", String.valueOf(pages)));
			_tvPageVehicles.setText(getString(R.string.page_vehicle_pagination_vehicles).replace("[FROM]", String.valueOf(Math.min(from + 1, to)))
					.replace("[TO]", String.valueOf(to)).replace("[TOTAL]", String.valueOf(_vehicles.size())));
			_btnPrev.setEnabled(_page > 0);
			_btnNext.setEnabled(_page < pages - 1);
			_viewPagination.setVisibility(pages > 1 ? View.VISIBLE : View.GONE);
			new RefreshPageTask().execute();
		} else {
			_pageVehicles.addAll(_vehicles);
			_viewPagination.setVisibility(View.GONE);
		}
		updateMultiButton();
		_adpVehicle.notifyDataSetChanged();
	}

	private void updateMultiButton() {
		_btnMultiMap.setVisibility(_isMultiSelect ? View.VISIBLE : View.GONE);
		int n = _multiSelected.size();
		String count = n == 1 ? getString(R.string.page_vehicle_mulit_button_vehicle)
				: getString(R.string.page_vehicle_mulit_button_vehicles).replace("[NUMBER]", String.valueOf(n));
		_btnMultiMap.setText(getString(R.string.page_vehicle_mulit_button_map).replace("[VEHICLES]", count));
		_btnMultiMap.setEnabled(n > 0);
	}

	private void storeVehicleListState() {
		AppUIShareData shareData = (AppUIShareData) getApplication();
		View childAtZero = _listView.getChildAt(0);
		shareData.setVehicleFirstPosition(_listView.getFirstVisiblePosition());
		shareData.setVehicleFirstTop(childAtZero != null ? childAtZero.getTop() : 0);
		shareData.setVehicleSearchKeyword(_etSearchKeyword.getText().toString());
		shareData.setVehicleGroup(_vehicleGroup);
	}

	private void showMap(List<CVehicle> vehicles) {
		((AppUIShareData) getApplication()).setSelectedVehicles(vehicles);
		((AppUIShareData) getApplication()).setIsVehicleFromHome(false);
		storeVehicleListState();
		Intent intent = new Intent();
		intent.setClass(this, AtvVehicleMap.class);
		startActivity(intent);
	}

	private boolean hasAlerts(CVehicle vehicle) {
		return AppUIUtils.isAlertsEnabled(getApplicationContext()) && vehicle.getAlerts() != null && vehicle.getAlerts().size() > 0;
	}

	private View.OnClickListener viewOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (v.equals(_viewActionBarGroup)) {
					CSqVehicleGroup root = dataManager.getSqVehicleGroups(getApplicationContext());
					if (root != null) {
						storeVehicleListState();
						Intent intent = new Intent();
						intent.setClass(AtvVehicle.this, AtvSqVehicleGroup.class);
						intent.putExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.root", true);
						intent.putExtra("com.ralvovex.android.spritezero.extra.sqvehiclegroup.invokingintent", 1);
						dataManager.setCurrentSqVehicleGroup(root);
						startActivity(intent);
					} else {
						AppUIUtils.showErrorDialog(AtvVehicle.this, getString(R.string.page_vehicle_no_group));
					}
				} else if (v.equals(_viewActionBarMulti)) {
					_isMultiSelect = !_isMultiSelect;
					_multiSelected.clear();
					updateMultiButton();
					_adpVehicle.notifyDataSetChanged();
				} else if (v.equals(_viewSearchBarVoice)) {
					_etSearchKeyword.setText("");
					storeVehicleListState();
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
				} else if (v.equals(_ivGroupClose)) {
					_vehicleGroup = null;
					_page = 0;
					updateList();
				} else if (v.equals(_btnPrev) || v.equals(_btnNext)) {
					_page += v.equals(_btnNext) ? 1 : -1;
					showPage();
					_listView.setSelection(0);
				} else if (v.equals(_btnMultiMap)) {
					showMap(new ArrayList<CVehicle>(_multiSelected));
				}
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	};

	private TextWatcher searchKeywordTextWatcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!s.toString().equals(_keyword)) {
				_keyword = s.toString();
				_page = 0;
			}
			updateList();
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	private AdapterView.OnItemClickListener vehicleOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {
				_focusedVehicle = _pageVehicles.get(position);
				if (!_isMultiSelect) {
					new CQAVehicle(view).showGrowUp(0, 10);
				} else if (_multiSelected.contains(_focusedVehicle)) {
					_multiSelected.remove(_focusedVehicle);
				} else if (_multiSelected.size() < MULTI_SELECT_LIMIT) {
					_multiSelected.add(_focusedVehicle);
				} else {
					AppUIUtils.showErrorDialog(AtvVehicle.this, getString(R.string.page_vehicle_mulit_select_limit).replace("[NUMBER]", String.valueOf(MULTI_SELECT_LIMIT)));
				}
				updateMultiButton();
				_adpVehicle.notifyDataSetChanged();
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	};

	private class AdpVehicle extends BaseAdapter {

		public int getCount() {
			return _pageVehicles.size();
		}

		public Object getItem(int position) {
			return _pageVehicles.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			try {
				if (row == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					row = inflater.inflate(R.layout.page_vehicle_item, null);
				}
				CVehicle vehicle = _pageVehicles.get(position);
				CPosition pos = vehicle.getPosition();

				ImageView ivCheck = (ImageView) row.findViewById(R.id.page_vehicle_item_checkbox);
				ivCheck.setVisibility(_isMultiSelect ? View.VISIBLE : View.GONE);
				ivCheck.setImageResource(_multiSelected.contains(vehicle) ? R.drawable.ico_checkbox_b : R.drawable.ico_checkbox_a);
				((TextView) row.findViewById(R.id.page_vehicle_item_label)).setText(vehicle.getLabel());
				row.findViewById(R.id.page_vehicle_item_alert).setVisibility(hasAlerts(vehicle) ? View.VISIBLE : View.GONE);
				row.findViewById(R.id.page_vehicle_item_favourite).setVisibility(vehicle.isFavourite() ? View.VISIBLE : View.GONE);

				String driverLabel = AppUIUtils.getDriverLabel(dataManager, vehicle);
				TextView tvDriver = (TextView) row.findViewById(R.id.page_vehicle_item_driver_name);
				tvDriver.setVisibility(!StringExt.IsNullOrWhiteSpace(driverLabel) ? View.VISIBLE : View.GONE);
				tvDriver.setText(driverLabel);

				ImageView ivIcon = (ImageView) row.findViewById(R.id.page_vehicle_item_icon);
				TextView tvTime = (TextView) row.findViewById(R.id.page_vehicle_item_time);
				TextView tvSpeed = (TextView) row.findViewById(R.id.page_vehicle_item_speed);
				TextView tvLocation = (TextView) row.findViewById(R.id.page_vehicle_item_Location);
				TextView tvPlace = (TextView) row.findViewById(R.id.page_vehicle_item_closest_place);
				if (pos != null) {
					Context ctx = getApplicationContext();
					ivIcon.setImageResource(AppUIUtils.getVehiclePositionStatusIcoResIDByStatusIDAndPosition(pos.getEvent(), pos.getHeading()));
					tvTime.setText(DateUtils.dateToLocallyFormattedDateString(ctx, pos.getTime()) + " " + DateUtils.dateToLocallyFormattedTimeString(ctx, pos.getTime()));
					tvSpeed.setText(AppUIUtils.getVehiclePositionStatusDisplayByStatusID(ctx, pos.getEvent()) + " " + AppUIUtils.speedToString(ctx, pos.getSpeed()));
					tvSpeed.setTextColor(AppUIUtils.getVehiclePositionStatusColorByStatusID(pos.getEvent()));
					tvSpeed.setVisibility(View.VISIBLE);
					tvLocation.setText(!StringExt.IsNullOrWhiteSpace(pos.getAddress()) ? pos.getAddress() : getString(R.string.page_vehicle_item_address_unknow));
					tvPlace.setText(pos.getClosestPlace());
					tvPlace.setVisibility(!StringExt.IsNullOrWhiteSpace(pos.getClosestPlace()) ? View.VISIBLE : View.GONE);
				} else {
					ivIcon.setImageResource(R.drawable.ico_map_position_n);
					tvTime.setText(getString(R.string.page_vehicle_item_status_unknow));
					tvSpeed.setVisibility(View.GONE);
					tvLocation.setText(getString(R.string.page_vehicle_item_address_unknow));
					tvPlace.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
			return row;
		}
	}

	/**
	 * Quick action of one vehicle: map, score card, history, alerts and favourite.
	 */
	private class CQAVehicle extends CtrlQuickAction implements View.OnClickListener {
		private View _btnMap;
		private View _btnSummary;
		private View _btnHistory;
		private View _btnAlert;
		private View _btnFavourite;

		public CQAVehicle(View anchor) {
			super(anchor, AtvVehicle.this.getApplicationContext());
		}

		private View initButton(LinearLayout layout, int id, int textId, int icoId, int disabledIcoId, boolean enabled) {
			View button = layout.findViewById(id);
			TextView text = (TextView) button.findViewById(R.id.control_action_button_label);
			text.setText(getString(textId));
			text.setEnabled(enabled);
			((ImageView) button.findViewById(R.id.control_action_button_image)).setImageResource(enabled ? icoId : disabledIcoId);
			if (enabled) {
				button.setOnClickListener(this);
			}
			return button;
		}

		@Override
		protected void onCreate() {
			try {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.page_vehicle_item_action, null);
				Context ctx = getApplicationContext();
				_btnMap = initButton(layout, R.id.page_vehicle_item_action_map, R.string.page_vehicle_item_action_map, R.drawable.ico_action_map, R.drawable.ico_action_map, true);
				_btnSummary = initButton(layout, R.id.page_vehicle_item_action_summary, R.string.page_vehicle_item_action_summary, R.drawable.ico_action_summary,
						R.drawable.ico_action_summary_disabled, AppUIUtils.isControlCenterEnabled(ctx));
				_btnHistory = initButton(layout, R.id.page_vehicle_item_action_history, R.string.page_vehicle_item_action_history, R.drawable.ico_action_history,
						R.drawable.ico_action_history_disabled, AppUIUtils.isVehicleHistoryEnabled(ctx));
				_btnAlert = initButton(layout, R.id.page_vehicle_item_action_alert, R.string.page_vehicle_item_action_alert, R.drawable.ico_action_alert,
						R.drawable.ico_action_alert_disabled, hasAlerts(_focusedVehicle));
				_btnFavourite = initButton(layout, R.id.page_vehicle_item_action_favourite, R.string.page_vehicle_item_action_favourite, R.drawable.ico_action_favourite,
						R.drawable.ico_action_favourite, true);
				_btnFavourite.setVisibility(_focusedVehicle.isFavourite() ? View.GONE : View.VISIBLE);
				setContentView(layout);
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}

		public void onClick(View view) {
			try {
				List<CVehicle> selectedVehicles = new ArrayList<CVehicle>();
				selectedVehicles.add(_focusedVehicle);
				AppUIShareData shareData = (AppUIShareData) getApplication();
				if (view.equals(_btnMap)) {
					showMap(selectedVehicles);
				} else if (view.equals(_btnSummary)) {
					shareData.setSelectedVehicles(selectedVehicles);
					CVehicleReport vehicleReport = new CVehicleReport();
					vehicleReport.VehicleID = _focusedVehicle.getId();
					shareData.setVehicleReport(vehicleReport);
					storeVehicleListState();
					Intent intent = new Intent();
					intent.setClass(AtvVehicle.this, AtvVehicleScoreCard.class);
					startActivity(intent);
				} else if (view.equals(_btnHistory)) {
					new RequestHistoryTask().execute();
				} else if (view.equals(_btnAlert)) {
					shareData.setSelectedVehicles(selectedVehicles);
					shareData.setAlertSearchKeyword("");
					shareData.setAlertType(-1);
					shareData.setAlertFirstPosition(-1);
					shareData.setAlertFirstTop(0);
					shareData.setIsAlertFromHome(false);
					storeVehicleListState();
					Intent intent = new Intent();
					intent.setClass(AtvVehicle.this, AtvAlert.class);
					startActivity(intent);
				} else if (view.equals(_btnFavourite)) {
					// Vehicles and places share one limit of favourites on Home
					if (dataManager.getfavouriteVehicles().size() + dataManager.getfavouritePOIs().size() < FAVOURITE_LIMIT) {
						_focusedVehicle.setFavourite(true);
						dataManager.addFavouriteVehicle(_focusedVehicle);
						anchor.startAnimation(AnimationUtils.loadAnimation(anchor.getContext(), R.anim.page_vehicle_item_fade));
						_adpVehicle.notifyDataSetChanged();
					} else {
						AppUIUtils.showErrorDialog(AtvVehicle.this, getString(R.string.page_vehicle_exceed_favourite_limit));
					}
				}
				dismiss();
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(getApplicationContext(), true, this.getClass().getName());
			}
		}
	}

	private class RefreshPageTask extends AsyncTask<Void, Void, Boolean> {
		private List<CVehicle> _vehiclesOfPage = new ArrayList<CVehicle>(_pageVehicles);

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return dataManager.refreshVehicles(AtvVehicle.this, _vehiclesOfPage);
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				_adpVehicle.notifyDataSetChanged();
			}
		}
	}

	private class RequestHistoryTask extends AsyncTask<Void, Void, List<CJourney>> {
		private Calendar _startDate;
		private Calendar _endDate;

		@Override
		protected void onPreExecute() {
			_progressDialog = ProgressDialog.show(AtvVehicle.this, "", getString(R.string.alert_dialog_progressing), true, false);
		}

		@Override
		protected List<CJourney> doInBackground(Void... params) {
			try {
				_startDate = DateUtils.getLocalCalendar(getApplicationContext());
				_endDate = DateUtils.getLocalCalendar(getApplicationContext());
				_startDate.add(Calendar.DATE, -(PreferenceConfig.getInstance(AtvVehicle.this).getHistoryDefaultPeriod() - 1));
				return dataManager.getJourneys(AtvVehicle.this, _focusedVehicle,
						DateUtils.getStartOfDayTimeStampFromCalendar(_startDate), DateUtils.getEndOfDayTimeStampFromCalendar(_endDate));
			} catch (Exception e) {
				CLogger.getInstance(getApplicationContext()).logError("Exception caught", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<CJourney> result) {
			if (_progressDialog != null) {
				_progressDialog.dismiss();
			}
			if (result != null) {
				List<CVehicle> selectedVehicles = new ArrayList<CVehicle>();
				selectedVehicles.add(_focusedVehicle);
				AppUIShareData shareData = (AppUIShareData) getApplication();
				shareData.setSelectedVehicles(selectedVehicles);
				shareData.setStartDate(_startDate);
				shareData.setEndDate(_endDate);
				shareData.setJourneys(result);
				shareData.setIsHistoryFromRouteReplay(false);
				storeVehicleListState();
				Intent intent = new Intent();
				intent.setClass(AtvVehicle.this, AtvHistory.class);
				startActivity(intent);
			} else {
				AppUIUtils.showErrorDialog(AtvVehicle.this, getString(R.string.page_vehicle_request_history_error));
			}
		}
	}
}
