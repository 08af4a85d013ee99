/*
 * Shows one address as a tappable marker on a MapView and, when balloons are enabled, opens an
 * address balloon at it. The address constructor builds a one-item list through updateBalloon and
 * then calls populate, which the ItemizedOverlay base needs before it reads items through size and
 * createItem. onTap builds a balloon on first use or reuses the one already held, including one
 * handed in by redirectBalloon, then animates the map to the tapped point. Errors during
 * construction are logged and broadcast instead of thrown.
 */
package com.ralvovex.android.spritezero.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.ralvovex.android.common.extensions.AddressExt;
import com.ralvovex.android.spritezero.R;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.ArrayList;
import java.util.List;

public class CtrlAddressItemizedOverlay extends ItemizedOverlay<CtrlAddressOverlayItem> {

	private Context _context;
	private List<CtrlAddressOverlayItem> _poiOverlayItems;
	private CtrlMapAddressBalloon _ctrlMapAddressBalloon;
	private MapView _mvMap;
	private boolean _popBalloon = false;
	/**
	 * When true, onTap moves the held balloon with setLayoutParams instead of adding it to the map
	 * with addView.
	 */
	private boolean _isRedirectBalloon = false;

	public CtrlAddressItemizedOverlay(Drawable marker, Context context) {

		super(marker);
		
		_context = context;
	}

	public CtrlAddressItemizedOverlay(MapView mvMap,Address address,boolean popBalloon,Context context) 
	{
		// Passing null leaves no default marker; updateBalloon gives the item its own marker
		// instead.
		super(null);
		
		try
		{
			
			_mvMap = mvMap;
			_popBalloon = popBalloon;
			_isRedirectBalloon = false;
			_context = context;
			
	    	updateBalloon(address);
	
	    	populate();
		}
		catch (Exception e)
		{
			CLogger.getInstance(context).logError("Exception caught", e);
			AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
		}
	}
	
	@Override
	protected CtrlAddressOverlayItem createItem(int i) 
	{
		return _poiOverlayItems.get(i);
	}

	@Override
	public int size() 
	{
		return _poiOverlayItems.size();
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) 
	{
		// Shadow is always passed as false, so no shadow pass is drawn whatever the caller asks;
		// the marker resets below run after the base class has drawn this frame.
		super.draw(canvas, mapView, false);

		for (int index = 0; index < size(); index++) 
		{
			CtrlAddressOverlayItem overlayItem = createItem(index);
			
			overlayItem.setMarker(_context.getResources().getDrawable(R.drawable.ico_my_location));
			
	        Drawable marker = overlayItem.getMarker(0);

	        // boundCenter sets the drawable's bounds so it is centred on the item's point.
	        boundCenter(marker);
		}
	}
	
	public void HideBallon()
	{
		if (_ctrlMapAddressBalloon != null)
		{
			_ctrlMapAddressBalloon.Hide();
		}
	}
	
	public boolean IsBallonShowed()
	{
		if (_ctrlMapAddressBalloon != null)
		{
			return _ctrlMapAddressBalloon.IsShowed();
		}
		return false;
	}
	
	/**
	 * Adopts a balloon supplied by the caller, so onTap moves it rather than creating and adding a
	 * new one.
	 */
	public void redirectBalloon(CtrlMapAddressBalloon ctrlMapAddressBallon){
		_ctrlMapAddressBalloon = ctrlMapAddressBallon;
		_isRedirectBalloon = true;
	}
	
	public CtrlMapAddressBalloon getCurrentBalloon()
	{
		return _ctrlMapAddressBalloon;
	}
	
	@Override
	protected boolean onTap(int index) 
	{
	    if (_popBalloon)
	    {
	    	CtrlAddressOverlayItem poiOverlayItem = createItem(index);
	    	
	    	// Net effect of these two checks: a new balloon is built only when none is held, and
	    	// only that new one is added to the map; a held balloon, own or redirected, is moved.
	    	if (_ctrlMapAddressBalloon != null){
	    		_isRedirectBalloon = true;
	    	}
	    	
	    	if (!_isRedirectBalloon || _ctrlMapAddressBalloon == null)
	    	{
	    		_ctrlMapAddressBalloon = new CtrlMapAddressBalloon(_mvMap.getContext(), 
		    			poiOverlayItem.getPoint());	
	    		_isRedirectBalloon = false;
	    	}
	    	
			_ctrlMapAddressBalloon.SetData(_mvMap.getContext(),poiOverlayItem.GetItem());
	
			MapView.LayoutParams geoLayoutParams = 
				   new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
						                     ViewGroup.LayoutParams.WRAP_CONTENT, 
						                     poiOverlayItem.getPoint(), 
						                     MapView.LayoutParams.BOTTOM_CENTER);
			
			geoLayoutParams.mode =MapView.LayoutParams.MODE_MAP;
			
			if(_isRedirectBalloon){
				_ctrlMapAddressBalloon.setLayoutParams(geoLayoutParams);
			}else{
				_mvMap.addView(_ctrlMapAddressBalloon, geoLayoutParams);
			}
	
			_mvMap.getController().animateTo(poiOverlayItem.getPoint());
	    }
	    
		// The base result is returned whether or not a balloon was shown.
		return super.onTap(index);
	}
	
	private void updateBalloon(Address address){
		GeoPoint geoPoint = AddressExt.toGeoPoint(address);
		
		// The list is replaced, so after this call the overlay holds exactly this one item.
		_poiOverlayItems=new ArrayList<CtrlAddressOverlayItem>();
		
		// The item title is the formatted address, with the address_resolving string passed as the
		// fallback text.
		CtrlAddressOverlayItem overLaiID = new CtrlAddressOverlayItem(geoPoint, address, 
				AddressExt.getAddress(address, _context.getResources().getString(R.string.address_resolving)));
		
		overLaiID.setMarker(_context.getResources().getDrawable(R.drawable.ico_my_location));
		
		_poiOverlayItems.add(overLaiID);
	}
}
