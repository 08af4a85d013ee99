/*
 * Lists points of interest with favourites first, each re-read by id through CDataManager and
 * flagged as favourite, followed by non-favourite POIs fetched in pages from an offset. The list
 * _pois is rebuilt whenever the type filter or search keyword changes (onResume, updateType,
 * searchKeywordTextWatcher) and grown by EndlessScrollListener as the user nears its end, while
 * AdpPOI renders it. Filter type, keyword and scroll position live in AppUIShareData:
 * storePOIListState writes them before another screen opens, and onResume reads them back so a
 * return shows the same view. Tapping a non-favourite row opens a CQAPOI popup for details or
 * favouriting; tapping a favourite goes straight to details.
 */
package com.ralvovex.android.spritezero.ui.poi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.data.CDataManager;
import com.ralvovex.android.spritezero.model.CPoi;
import com.ralvovex.android.spritezero.model.CPoiType;
import com.ralvovex.android.spritezero.ui.AppUIShareData;
import com.ralvovex.android.spritezero.ui.FmAbstractActivity;
import com.ralvovex.android.spritezero.ui.control.CtrlQuickAction;
import com.ralvovex.android.spritezero.ui.home.AtvHome;
import com.ralvovex.android.spritezero.ui.home.AtvLogin;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class AtvPOI extends FmAbstractActivity {

	/**
	 * Request code passed by the voice button to startActivityForResult; onActivityResult handles
	 * only results carrying it.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 100;
	/**
	 * Shared with every rebuild path, each of which calls ResetPreviousTotal when it clears _pois.
	 */
	private EndlessScrollListener _scrollListener;

	// data manager
	private CDataManager dataManager = null;

	// views
	private View _viewLogoHomeButton;
	private View _viewSearchBarVoice;
	private EditText _etSearchKeyword;
	private View _viewActionBarType;
	private RelativeLayout _rlType;
	private TextView _tvTypeText;
	private ImageView _ivTyppeClose;
	private View _viewActionBarAdd;
	private ListView _listView;
	private InputMethodManager _inputMethodManager;

	// private variables
	private AdpPOI _adpPOI;
	/**
	 * Backing list of AdpPOI; each rebuild puts the favourites before the paged results, and
	 * countFavourites relies on that split to derive paging offsets.
	 */
	private List<CPoi> _pois;

	/**
	 * Row last tapped; CQAPOI reads it both when building its buttons and when one of them is
	 * clicked.
	 */
	private CPoi _focusedPOI;

	/**
	 * Current type filter, null meaning no filter; copied from AppUIShareData in onResume and
	 * written back by storePOIListState.
	 */
	private CPoiType _poiType;

	/**
	 * Sets up views and listeners; the list is left empty here and filled in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.page_poi);
			dataManager = CDataManager.getInstance(this.getApplicationContext());
			_inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

			// The login screen is started when data is not loaded yet, and this screen closes.
			if (!(((AppUIShareData) getApplication()).isDataLoaded())) {
				Intent intent = new Intent();
				intent.setClass(this, AtvLogin.class);
				startActivity(intent);
				finish();
				// The return keeps the rest of setup from running on an activity that is already
				// finishing because data is not loaded.
				return;
			}

			// initialize the top action bar
			TextView tvActionBar = (TextView) this
					.findViewById(R.id.control_action_bar_label);
			tvActionBar.setText(this.getString(R.string.page_poi_action_bar));

			// voice search
			this._viewSearchBarVoice = this
					.findViewById(R.id.page_poi_search_voice_button);
			this._viewSearchBarVoice
					.setOnClickListener(actionBarButtonOnClickListener);

			// The voice button is shown only if some installed activity can handle the speech
			// recognition intent, since starting it otherwise would find no target.
			PackageManager pm = getPackageManager();
			List<ResolveInfo> activities = pm.queryIntentActivities(
					new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
			if (activities.size() != 0) {
				this._viewSearchBarVoice.setVisibility(View.VISIBLE);
			} else {
				this._viewSearchBarVoice.setVisibility(View.GONE);
			}

			// search keyword
			_etSearchKeyword = (EditText) this
					.findViewById(R.id.page_poi_search_keyword);
			// Every edit of the box rebuilds _pois through this watcher.
			_etSearchKeyword.addTextChangedListener(searchKeywordTextWatcher);

			// poi type
			this._viewActionBarType = this
					.findViewById(R.id.control_action_bar_button1);
			this._viewActionBarType.setVisibility(View.VISIBLE);
			this._viewActionBarType
					.setOnClickListener(actionBarButtonOnClickListener);
			ImageView typeButton = (ImageView) this
					.findViewById(R.id.control_action_bar_button1_image);
			typeButton.setImageResource(R.drawable.ico_control_action_bar_filter);

			_rlType = (RelativeLayout) this.findViewById(R.id.page_poi_type);
			_tvTypeText = (TextView) this
					.findViewById(R.id.page_poi_type_text);
			_ivTyppeClose = (ImageView) this
					.findViewById(R.id.page_poi_type_close);
			_ivTyppeClose.setOnClickListener(typeClickListener);

			// add poi location
			_viewActionBarAdd = this.findViewById(R.id.control_action_bar_button2);

			ImageView addbutton = (ImageView) this
					.findViewById(R.id.control_action_bar_button2_image);
			addbutton.setImageResource(R.drawable.ico_control_action_bar_add);
			// The add button is shown and wired only when AppUIUtils allows adding POIs; otherwise
			// it is GONE and has no listener.
			if (AppUIUtils.isAddPoiEnabled(getApplicationContext())) {
				this._viewActionBarAdd.setVisibility(View.VISIBLE);
				this._viewActionBarAdd
						.setOnClickListener(this.actionBarButtonOnClickListener);
			} else {
				this._viewActionBarAdd.setVisibility(View.GONE);
			}

			// initialize UI
			_pois = new ArrayList<CPoi>();
			_listView = (ListView) this.findViewById(R.id.page_poi_center);
			_adpPOI = new AdpPOI();
			_listView.setAdapter(_adpPOI);
			// Threshold 1: the next page loads once the last item is within one row of the visible
			// window.
			_scrollListener = new EndlessScrollListener(1);
			_listView.setOnScrollListener(_scrollListener);
			_listView.setOnItemClickListener(poiOnClickListener);
			_listView.setFocusable(true);
			// Hides the soft keyboard on the first touch of the list; returning false leaves
			// scrolling and item clicks to the ListView.
			_listView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						_inputMethodManager.hideSoftInputFromWindow(
								_etSearchKeyword.getWindowToken(), 0);
						_adpPOI.notifyDataSetChanged();
					}
					return false;
				}
			});
			_adpPOI.notifyDataSetChanged();

			// Opens the home screen without finishing this one.
			this._viewLogoHomeButton = findViewById(R.id.control_action_bar_pebble);
			this._viewLogoHomeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(AtvPOI.this, AtvHome.class);
					startActivity(intent);
				}
			});
		} catch (Exception e) {
			// A setup failure is logged and broadcast through AppUIUtils instead of propagating
			// out of onCreate.
			CLogger.getInstance(this.getApplicationContext()).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(),
					true, this.getClass().getName());
		}
	}

	/**
	 * Rebuilds _pois from the stored type, then restores the stored keyword and scroll position.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();

			// update POI type label
			this._poiType = ((AppUIShareData) this.getApplication()).getPOIType();
			// With a type set, a favourite is kept only if its re-read copy has a type with the
			// same id; the re-read copy, not the entry from the favourites list, is what enters
			// _pois, and a null re-read drops the favourite.
			if (_poiType != null) {
				_tvTypeText.setText(_poiType.getName());
				_rlType.setVisibility(View.VISIBLE);

				// filter favourite POIs by type
				_pois.clear();
				// Reset so the scroll listener can detect the next growth of a list that may now
				// be shorter than before.
				_scrollListener.ResetPreviousTotal();

				List<CPoi> pois = dataManager.getfavouritePOIs();
				for (CPoi poi : pois) {
					CPoi dbPoi = dataManager.getSinglePoi(poi.getId());
					if (dbPoi != null) {
						CPoiType poiType = dbPoi.getPoiType();
						if (poiType != null
								&& poiType.getId() == _poiType.getId()) {
							dbPoi.setFavourite(true);
							_pois.add(dbPoi);
						}
					}
				}

				// The first page starts at offset 0 because the offset counts non-favourite rows
				// only.
				pois = dataManager.get10POIsExcludeFavourite(this,
						0,
						_poiType.getId());
				if (pois != null) {
					for (CPoi poi : pois) {
						_pois.add(poi);
					}
				}
			} else {
				_rlType.setVisibility(View.GONE);

				// list all favourite POIs
				_pois.clear();
				_scrollListener.ResetPreviousTotal();

				List<CPoi> pois = dataManager.getfavouritePOIs();
				for (CPoi poi : pois) {
					CPoi dbPoi = dataManager.getSinglePoi(poi.getId());
					if (dbPoi != null) {
						dbPoi.setFavourite(true);
						_pois.add(dbPoi);
					}
				}

				pois = dataManager.get10POIsExcludeFavourite(this,
						0);
				for (CPoi poi : pois) {
					_pois.add(poi);
				}
			}
			// setText fires searchKeywordTextWatcher, which clears _pois and refills it from the
			// keyword search, so the list shown reflects the stored keyword rather than only the
			// filter built above.
			_etSearchKeyword.setText(((AppUIShareData) this.getApplication())
					.getPOISearchKeyword());
			Editable etext = _etSearchKeyword.getText();
			int position = etext.length();
			// Puts the cursor after the restored text.
			_etSearchKeyword.setSelection(position);
			_adpPOI.notifyDataSetChanged();
			int firstPosition = ((AppUIShareData) this.getApplication())
					.getPOIFirstPosition();
			// A negative stored position skips restoring; the inner catch keeps a failed restore
			// from aborting the rest of onResume.
			if (firstPosition >= 0) {
				try{
					int firstTop = ((AppUIShareData) this.getApplication())
							.getPOIFirstTop();
					// Restoring after notifyDataSetChanged lets the adapter already report the
					// rebuilt count.
					_listView.setSelectionFromTop(firstPosition, firstTop);
				}catch(Exception e){
					CLogger.getInstance(this).logError("AtvPOI.onResume restore listview position fail.");
				}
			}
			_listView.requestFocus();
		} catch (Exception e) {
			CLogger.getInstance(this.getApplicationContext()).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(),
					true, this.getClass().getName());
		}
	}

	/**
	 * Android calls this before onResume, so the keyword written here is applied by onResume's
	 * setText. Appending acts as replacement because the voice button stored an empty keyword just
	 * before launching recognition.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
			// append the best recognition match to the stored search keyword
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the first, best-ranked match is used; an empty result list leaves the keyword
			// as it was.
			if (matches.size() > 0) {
				((AppUIShareData) this.getApplication()).setPOISearchKeyword(
						((AppUIShareData) this.getApplication()).getPOISearchKeyword()
						+ matches.get(0));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** click poi type label to cancel it
	 */
	private View.OnClickListener typeClickListener = new View.OnClickListener() {

		// Clears only the local filter; AppUIShareData keeps its type until storePOIListState
		// writes the null back.
		public void onClick(View view) {
			_poiType = null;
			updateType();
			_adpPOI.notifyDataSetChanged();
		}
	};

	/**
	 * Rebuilds _pois for the current _poiType from favourites plus the first page, then applies the
	 * search keyword. Callers also call notifyDataSetChanged.
	 */
	private void updateType() {
		try {
			if (_poiType != null) {
				_tvTypeText.setText(_poiType.getName());
				_rlType.setVisibility(View.VISIBLE);

				// filter favourite POIs by type
				_pois.clear();
				_scrollListener.ResetPreviousTotal();

				List<CPoi> pois = dataManager.getfavouritePOIs();
				for (CPoi poi : pois) {
					CPoi dbPoi = dataManager.getSinglePoi(poi.getId());
					if (dbPoi != null) {
						CPoiType poiType = dbPoi.getPoiType();
						if (poiType != null
								&& poiType.getId() == _poiType.getId()) {
							dbPoi.setFavourite(true);
							_pois.add(dbPoi);
						}
					}
				}

				pois = dataManager.get10POIsExcludeFavourite(this,
						0,
						_poiType.getId());
				if (pois != null) {
					for (CPoi poi : pois) {
						_pois.add(poi);
					}
				}
			} else {
				_rlType.setVisibility(View.GONE);

				// list all favourite POIs
				_pois.clear();
				_scrollListener.ResetPreviousTotal();

				List<CPoi> pois = dataManager.getfavouritePOIs();
				for (CPoi poi : pois) {
					CPoi dbPoi = dataManager.getSinglePoi(poi.getId());
					if (dbPoi != null) {
						dbPoi.setFavourite(true);
						_pois.add(dbPoi);
					}
				}

				pois = dataManager.get10POIsExcludeFavourite(this,
						0);
				for (CPoi poi : pois) {
					_pois.add(poi);
				}
			}
			// Called directly so the keyword filter is applied even though the text did not
			// change; the watcher ignores its arguments and reads the box itself, clearing the
			// list built above and refilling it with keyword matches.
			searchKeywordTextWatcher.onTextChanged(_etSearchKeyword.getText(), 0, 0, 0);
		} catch (Exception e) {
			CLogger.getInstance(this.getApplicationContext()).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(),
					true, this.getClass().getName());
		}
	}

	/**
	 * Handles the back key: clears the POI type filter if one is set,
	 * otherwise finishes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)){
			try {
				// Only the first event of a held key acts; repeats fall through and return false.
				if(event.getRepeatCount() == 0){
					if (this._poiType != null) {
						this._poiType = null;
						this.updateType();
						this._adpPOI.notifyDataSetChanged();
					} else {
						finish();
					}
					return true;
				}
			} catch (Exception e) {
				CLogger.getInstance(this.getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(),
						true, this.getClass().getName());
			}
		}
		return false;
	}

	/**
	 * Decides per row: non-favourites get the quick-action popup anchored to the row; favourites
	 * are stored as the selected POI and open the detail screen after the list state is saved.
	 */
	private AdapterView.OnItemClickListener poiOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View itemView,
				int position, long id) {
			try {
				_focusedPOI = _pois.get(position);
				if (!_focusedPOI.isFavourite()) {
					new CQAPOI(itemView).showGrowUp(0, 10);
				} else {
					((AppUIShareData) AtvPOI.this.getApplication())
					.setSelectedPOI(_focusedPOI);
					storePOIListState();
					Intent intent = new Intent();
					intent.setClass(AtvPOI.this, AtvPOIDetail.class);
					startActivity(intent);
				}
			} catch (Exception e) {
				CLogger.getInstance(AtvPOI.this.getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(
						AtvPOI.this.getApplicationContext(), true, this.getClass()
						.getName());
			}
		}
	};

	/**
	 * Views over _pois by position; item ids are positions, so they change whenever the list is
	 * rebuilt.
	 */
	private class AdpPOI extends BaseAdapter {

		public AdpPOI() {
		}

		public int getCount() {
			return _pois.size();
		}

		public Object getItem(int position) {
			return _pois.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				View layout;
				// Reuses a recycled row when the ListView offers one, inflating a new one only
				// when none is given.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					layout = (RelativeLayout) inflater.inflate(
							R.layout.page_poi_item, null);
				} else {
					layout = convertView;
				}
				CPoi poi = _pois.get(position);
				CPoiType poiType = poi.getPoiType();

				ImageView locationIco = (ImageView) layout
						.findViewById(R.id.page_poi_item_type_image);
				// POIs without a type get the blue pin icon and an empty type label.
				locationIco
				.setImageResource(poiType != null ? AppUIUtils
						.getPoiTypeIcoResID(poiType) : R.drawable.ico_poi_type_pin_blue);
				TextView locationType = (TextView) layout
						.findViewById(R.id.page_poi_item_type);
				locationType.setText(poiType != null ? poiType.getName() : "");

				TextView locationName = (TextView) layout
						.findViewById(R.id.page_poi_item_name);
				locationName.setText(poi.getName());

				TextView location = (TextView) layout
						.findViewById(R.id.page_poi_item_location);
				location.setText(poi.getAddress());

				// INVISIBLE rather than GONE keeps the star's space, so rows line up whether or
				// not they are favourites.
				if (poi.isFavourite()) {
					((ImageView) layout
							.findViewById(R.id.page_poi_item_favourite))
							.setVisibility(View.VISIBLE);
				} else {
					((ImageView) layout
							.findViewById(R.id.page_poi_item_favourite))
							.setVisibility(View.INVISIBLE);
				}
				return layout;
			} catch (Exception e) {
				CLogger.getInstance(AtvPOI.this.getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(
						AtvPOI.this.getApplicationContext(), true, this.getClass()
						.getName());
			}
			// Reached only after an exception while building the row.
			return null;
		}
	}

	/**
	 * Pages more POIs into _pois as the user scrolls near the end. loading starts true and turns
	 * false once totalItemCount rises above previousTotal; a fetch then sets it true again, so one
	 * fetch happens per observed growth. If a fetch adds nothing the count never rises, and no
	 * further fetch happens until ResetPreviousTotal and a rebuild.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {

		private int visibleThreshold = 5;
		private int previousTotal = 0;
		private boolean loading = true;

		public EndlessScrollListener() {
		}

		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		/**
		 * Called by every rebuild of _pois; without it a new list no longer than the old one would
		 * never count as growth and paging would stall.
		 */
		public void ResetPreviousTotal() {
			previousTotal = 0;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			try {
				if (loading) {
					if (totalItemCount > previousTotal) {
						loading = false;
						previousTotal = totalItemCount;
					}
				}

				// Example with threshold 1: 15 items, 8 visible and first visible 6 give 15 - 8 =
				// 7 <= 6 + 1, so the next page is fetched.
				if (!loading
						&& (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
					if (_etSearchKeyword.getText() != null) {
						String strKeyword = _etSearchKeyword.getText().toString();

						List<CPoi> pois;
						// With 3 favourites and 10 paged rows, totalItemCount 13 minus
						// countFavourites 3 gives offset 10 for the next keyword search page.
						if (_poiType != null) {
							// The count of non-favourite items shown is passed as the
							// starting point for the next page.
							pois = dataManager.search10POIsExcludeFavourite(
									AtvPOI.this, totalItemCount - countFavourites(),
									strKeyword,
									_poiType.getId());
							for (CPoi poi : pois) {
								_pois.add(poi);
							}
						} else {
							pois = dataManager.search10POIsExcludeFavourite(
									AtvPOI.this, totalItemCount - countFavourites(),
									strKeyword);
							for (CPoi poi : pois) {
								_pois.add(poi);
							}
						}
					} else {
						// When getText returns null, paging ignores the keyword and uses
						// totalItemCount itself as the offset, favourites included.
						if (_poiType != null) {
							List<CPoi> pois = dataManager.get10POIsExcludeFavourite(
									AtvPOI.this, totalItemCount,
									_poiType.getId());
							if (pois != null) {
								for (CPoi poi : pois) {
									_pois.add(poi);
								}
							}
						} else {
							List<CPoi> pois = dataManager.get10POIsExcludeFavourite(
									AtvPOI.this, totalItemCount);
							for (CPoi poi : pois) {
								_pois.add(poi);
							}
						}
					}

					// loading goes back to true so no further fetch happens until onScroll sees
					// the count grow.
					_adpPOI.notifyDataSetChanged();
					loading = true;
				}
			} catch (Exception e) {
				CLogger.getInstance(AtvPOI.this.getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(
						AtvPOI.this.getApplicationContext(), true, this.getClass()
						.getName());
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}

	/**
	 * Each button saves the list state first so onResume can restore it on return from the opened
	 * screen.
	 */
	private View.OnClickListener actionBarButtonOnClickListener = new View.OnClickListener() {

		public void onClick(View view) {
			try {
				if (view.equals(_viewActionBarAdd)) {
					storePOIListState();
					Intent intent = new Intent();
					intent.setClass(AtvPOI.this, AtvPOIAdd.class);
					startActivity(intent);
				} else if (view.equals(_viewActionBarType)) {
					storePOIListState();

					Intent intent = new Intent();
					intent.setClass(AtvPOI.this, AtvPOIType.class);
					startActivity(intent);
				} else if (view.equals(_viewSearchBarVoice)) {
					// Clearing the box first makes the stored keyword empty, so the recognised
					// text added by onActivityResult becomes the whole keyword.
					_etSearchKeyword.setText("");
					storePOIListState();

					Intent intent = new Intent(
							RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
							RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
				}
			} catch (Exception e) {
				CLogger.getInstance(AtvPOI.this.getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(
						AtvPOI.this.getApplicationContext(), true, this.getClass()
						.getName());
			}
		}
	};

	/**
	 * Rebuilds _pois for the current keyword and type: favourites are re-read by id and kept when
	 * their name contains the keyword ignoring case, then the first keyword search page from
	 * offset 0 follows. An empty keyword keeps every favourite, since every string contains the
	 * empty string.
	 */
	private TextWatcher searchKeywordTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			try {
				// Reads the box itself rather than s, so updateType can call this with placeholder
				// arguments.
				if (_etSearchKeyword.getText() != null) {
					String strKeyword = _etSearchKeyword.getText().toString();

					if (_poiType != null) {
						// filter favourite POIs by type and search keyword
						_pois.clear();
						_scrollListener.ResetPreviousTotal();

						List<CPoi> pois = dataManager.getfavouritePOIs();
						for (CPoi poi : pois) {
							CPoi dbPoi = dataManager.getSinglePoi(poi.getId());
							if (dbPoi != null) {
								CPoiType poiType = dbPoi.getPoiType();
								// Under a type filter a favourite needs a matching type id as well
								// as a matching name.
								if (poiType != null
										&& poiType.getId() == _poiType.getId()
										&& dbPoi.getName().toLowerCase()
										.contains(
												strKeyword.toLowerCase())) {
									dbPoi.setFavourite(true);
									_pois.add(dbPoi);
								}
							}
						}

						pois = dataManager.search10POIsExcludeFavourite(
								AtvPOI.this,
								0, strKeyword,
								_poiType.getId());
						for (CPoi poi : pois) {
							_pois.add(poi);
						}
					} else {
						// filter favourite POIs by keyword
						_pois.clear();
						_scrollListener.ResetPreviousTotal();

						List<CPoi> pois = dataManager.getfavouritePOIs();
						for (CPoi poi : pois) {
							CPoi dbPoi = dataManager.getSinglePoi(poi.getId());
							if (dbPoi != null
									&& dbPoi.getName().toLowerCase()
									.contains(strKeyword.toLowerCase())) {
								dbPoi.setFavourite(true);
								_pois.add(dbPoi);
							}
						}
						pois = dataManager.search10POIsExcludeFavourite(
								AtvPOI.this, 0,
								strKeyword);
						for (CPoi poi : pois) {
							_pois.add(poi);
						}
					}
					_adpPOI.notifyDataSetChanged();
				}
			} catch (Exception e) {
				CLogger.getInstance(AtvPOI.this.getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(
						AtvPOI.this.getApplicationContext(), true, this.getClass()
						.getName());
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};

	/**
	 * Popup for a non-favourite row offering details and adding the POI to favourites; both
	 * actions act on _focusedPOI as set by the row click.
	 */
	private class CQAPOI extends CtrlQuickAction implements
	android.view.View.OnClickListener {
		public CQAPOI(View anchor) {
			super(anchor, AtvPOI.this.getApplicationContext());
		}

		private View _btnDetail;
		private View _btnFavourite;

		@Override
		protected void onCreate() {
			try {
				LayoutInflater inflater = (LayoutInflater) AtvPOI.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				LinearLayout layout = (LinearLayout) inflater.inflate(
						R.layout.page_poi_item_action, null);

				this._btnDetail = layout
						.findViewById(R.id.page_poi_item_action_detail);
				TextView text = (TextView) _btnDetail
						.findViewById(R.id.control_action_button_label);
				text.setText(AtvPOI.this.getString(R.string.page_poi_item_action_detail));
				ImageView ico = (ImageView) _btnDetail
						.findViewById(R.id.control_action_button_image);
				ico.setImageResource(R.drawable.ico_action_details);
				_btnDetail.setOnClickListener(this);

				this._btnFavourite = layout
						.findViewById(R.id.page_poi_item_action_favourite);
				text = (TextView) _btnFavourite
						.findViewById(R.id.control_action_button_label);
				text.setText(AtvPOI.this.getString(R.string.page_poi_item_action_favourite));
				ico = (ImageView) _btnFavourite
						.findViewById(R.id.control_action_button_image);
				ico.setImageResource(R.drawable.ico_action_favourite);
				_btnFavourite.setOnClickListener(this);

				// The favourite button is hidden when the focused POI is already a favourite, and
				// left as inflated when no POI is focused.
				if (_focusedPOI != null) {
					if (!_focusedPOI.isFavourite()) {
						this._btnFavourite.setVisibility(View.VISIBLE);
					} else {
						this._btnFavourite.setVisibility(View.GONE);
					}
				}
				setContentView(layout);
			} catch (Exception e) {
				CLogger.getInstance(AtvPOI.this.getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(
						AtvPOI.this.getApplicationContext(), true, this.getClass()
						.getName());
			}
		}

		public void onClick(View view) {

			try {
				if (view.equals(this._btnDetail)) {
					if (_focusedPOI != null) {
						((AppUIShareData) AtvPOI.this.getApplication())
						.setSelectedPOI(_focusedPOI);
						storePOIListState();
						Intent intent = new Intent();
						intent.setClass(AtvPOI.this, AtvPOIDetail.class);
						startActivity(intent);
					}
				} else if (view.equals(this._btnFavourite)) {
					if (_focusedPOI != null) {
						// Favourite vehicles and POIs share one limit: 5 vehicles plus 6 POIs sums
						// to 11 and passes, while a sum of 12 or more shows the limit error
						// instead.
						if (dataManager.getfavouriteVehicles().size()
								+ dataManager.getfavouritePOIs().size() < 12) {
							Animation anim = AnimationUtils.loadAnimation(
									anchor.getContext(),
									R.anim.page_vehicle_item_fade);
							// The favourite is recorded only when the row's fade animation ends,
							// after which the adapter redraws to show the star.
							anim.setAnimationListener(new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(
										Animation animation) {
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									_focusedPOI.setFavourite(true);
									dataManager.addFavouritePOIs(AtvPOI.this,
											_focusedPOI);
									_adpPOI.notifyDataSetChanged();
								}
							});
							anchor.startAnimation(anim);
						} else {
							AppUIUtils
							.showErrorDialog(
									AtvPOI.this,
									AtvPOI.this
									.getString(R.string.page_poi_exceed_favourite_limit));
						}
					}
				}
				// Dismisses the popup after any click, whether or not an action ran.
				dismiss();
			} catch (Resources.NotFoundException e) {
				CLogger.getInstance(AtvPOI.this.getApplicationContext()).logError(
						"Exception caught", e);
				AppUIUtils.sendExceptionBroadcast(
						AtvPOI.this.getApplicationContext(), true, this.getClass()
						.getName());
			}
		}
	}

	/**
	 * Counts rows flagged favourite in _pois; the scroll listener subtracts this from the row
	 * count to get the non-favourite offset.
	 */
	private int countFavourites() {
		int count = 0;
		for (CPoi poi : _pois) {
			if (poi.isFavourite()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Saves what onResume needs to rebuild and reposition the list: first visible position, pixel
	 * offset of its top, keyword and type.
	 */
	private void storePOIListState() {
		try {
			int firstPosition = _listView.getFirstVisiblePosition();
			int firstTop;
			// With no child rows the offset defaults to 0, so a later restore places the saved
			// position at the top.
			View view = _listView.getChildAt(0);
			if (view != null) {
				firstTop = view.getTop();
			} else {
				firstTop = 0;
			}
			((AppUIShareData) this.getApplication())
			.setPOIFirstPosition(firstPosition);
			((AppUIShareData) this.getApplication()).setPOIFirstTop(firstTop);
			((AppUIShareData) this.getApplication())
			.setPOISearchKeyword(_etSearchKeyword.getText()
					.toString());
			((AppUIShareData) this.getApplication()).setPOIType(_poiType);
			((AppUIShareData) this.getApplication()).setIsPOIFromHome(false);
		} catch (Exception e) {
			CLogger.getInstance(this.getApplicationContext()).logError(
					"Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(this.getApplicationContext(),
					true, this.getClass().getName());
		}
	}
}
