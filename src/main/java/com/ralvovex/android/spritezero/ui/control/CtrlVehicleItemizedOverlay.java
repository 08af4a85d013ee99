/*
 * Draws a map layer of vehicle markers with optional text labels and manages a single info balloon
 * view for a tapped or followed vehicle. The list given to the constructor backs the overlay: size
 * and createItem read it by index, and populate in the constructor builds the items from it. On
 * each draw, every item's marker is replaced by an icon chosen from the vehicle's event and
 * heading. When labels are on, a filled rounded box with the vehicle label is painted beside each
 * marker. A tap, a redirect or a follow-me refresh goes through updateBalloon(item), which creates
 * and adds a balloon only when there is none, otherwise moves and refills it, and then pans the
 * map to the vehicle.
 */
package com.ralvovex.android.spritezero.ui.control;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.ralvovex.android.spritezero.model.CVehicle;
import com.ralvovex.android.spritezero.ui.vehicle.AtvVehicleMap;
import com.ralvovex.android.spritezero.utility.AppUIUtils;
import com.ralvovex.android.spritezero.utility.logging.CLogger;

import java.util.List;

public class CtrlVehicleItemizedOverlay extends ItemizedOverlay<CtrlVehicleOverlayItem> {

	private List<CtrlVehicleOverlayItem> 	_vehicleOverlayItems;
	private CtrlMapVehicleBalloon 			_ctrlMapVehicleBalloon;
	private MapView 						_mvMap;
	private TextPaint 						_labelPaint;
	private Paint 							_rectPaint;
	private boolean 						_isLabelShowed;
	/**
	 * Vehicle that updateBalloon() looks for by id. On an AtvVehicleMap.CITRMapView it is replaced
	 * by whichever vehicle updateBalloon(item) last showed.
	 */
	private CVehicle 						_focusedVehicle; 
	private boolean 						_isFollowMe;
	/**
	 * True when a balloon already exists or was handed in by redirectBalloon. In that case
	 * updateBalloon(item) only repositions the balloon instead of adding a new view to the map.
	 */
	private boolean 						_isRedirectBalloon;
	private Context context = null;

	/**
	 * Only passes the marker on. The list, map and context stay null, and ctx is not kept.
	 */
	public CtrlVehicleItemizedOverlay(Drawable defaultMarker, Context ctx) {
		
		super(defaultMarker);
	}

	public CtrlVehicleItemizedOverlay(MapView mvMap, List<CtrlVehicleOverlayItem> vehicleOverlayItems, boolean isLabelShowed, boolean isFollowMe, CVehicle vFocused, Context ctx) {
		// No default marker is passed; draw sets each item's marker itself.
		super(null);
		try
		{
			context = ctx;
			this._mvMap = mvMap;
			this._vehicleOverlayItems = vehicleOverlayItems;
			this._isLabelShowed = isLabelShowed;
			this._isFollowMe = isFollowMe;
			this._focusedVehicle = vFocused;
			this._isRedirectBalloon = false;
			
			// populate reads size() and createItem, so the list must be assigned first. A failure
			// here is logged and broadcast rather than thrown, which leaves a partly built
			// overlay.
			populate();
		}
		catch(Exception ex)
		{
			CLogger.getInstance(ctx).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(ctx, true, getClass().getName());
		}
	}

	public void SetShowLabel(boolean isShowLabel){
		_isLabelShowed = isShowLabel;
	}
	
	/**
	 * Only affects later updateBalloon() calls; nothing is redrawn here.
	 */
	public void SetFollowMe(boolean isFollowMe){
		_isFollowMe = isFollowMe;
	}
	
	@Override
	protected CtrlVehicleOverlayItem createItem(int i) {
		
		// Items come straight from the constructor's list by index; no new item is built.
		return _vehicleOverlayItems.get(i);
	}

	@Override
	public int size() {
	
		return _vehicleOverlayItems.size();
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		
		try
		{
			// The shadow argument is ignored, so the superclass always runs only its non-shadow
			// pass. Labels are painted after it, on top of the markers.
			super.draw(canvas, mapView, false);
	
			Projection projection = mapView.getProjection();
			
			Point point = new Point();
			
			for (int i = 0; i < size(); i++)
			{
				
				// The marker is reset from the vehicle's current event and heading on every draw.
				// A missing drawable throws Resources.NotFoundException, which ends the loop for
				// the remaining items.
				CtrlVehicleOverlayItem item = createItem(i);
				
				//draw vehicle icon
				item.setMarker(mapView.getResources().getDrawable(
						AppUIUtils.getVehiclePositionStatusIcoResIDByStatusIDAndPosition(
								item.GetVehicle().getPosition().getEvent(),
								item.GetVehicle().getPosition().getHeading())));
				
				Drawable marker = item.getMarker(0);
				// boundCenter sets the drawable's bounds so the icon is centred on its point;
				// getIntrinsicWidth below is still the full icon width.
				boundCenter(marker);
				
				//draw text label
				if(_isLabelShowed)
				{
					// Text starts half a marker width to the right of the point, with its baseline
					// at point.y plus the font's bottom. The box adds 3 px on the left and 5 px on
					// the right. With a 32 px marker, top -16 and bottom 4, the text starts at
					// x+16 on baseline y+4, and the box spans x+13 to x+21+textWidth and y-13 to
					// y+13.
					projection.toPixels(item.getPoint(), point);
					
					canvas.drawRoundRect(
							new RectF(point.x + marker.getIntrinsicWidth() / 2 - 3,
									  point.y + 2 * getTextPaint(mapView).getFontMetrics().bottom + getTextPaint(mapView).getFontMetrics().top - 5,
									  point.x + marker.getIntrinsicWidth() / 2 
									   + getTextPaint(mapView).measureText(item.GetVehicle().getLabel()) 
									   + 5, 
								      point.y + 2 * getTextPaint(mapView).getFontMetrics().bottom + 5),
							3,
							3,
							getRectPaint());
					
					canvas.drawText(item.GetVehicle().getLabel(), 
							point.x + marker.getIntrinsicWidth() / 2, 
							point.y + getTextPaint(mapView).getFontMetrics().bottom, 
							getTextPaint(mapView));
					}
			}
		}
		catch(Resources.NotFoundException ex)
		{
			// Only Resources.NotFoundException is caught here; other exceptions from draw
			// propagate to the caller.
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
		}
	}

	private Paint getTextPaint(MapView mapView) {
		
		if(_labelPaint == null)
		{
			_labelPaint = new TextPaint();
			_labelPaint.setARGB(255, 255, 255, 255);
			_labelPaint.setFakeBoldText(true);
			// Size scales with screen density, e.g. 16.7 × 2.0 = 33.4 px. The paint is built once,
			// from the first MapView passed in.
			_labelPaint.setTextSize(16.7f * mapView.getResources().getDisplayMetrics().density);
		}
		
		return _labelPaint;
	}
	
	private Paint getRectPaint() {
		
		if(_rectPaint == null)
		{
			_rectPaint = new Paint();
			// Opaque fill used behind every label.
			_rectPaint.setARGB(255, 0, 117, 173);
		}
		
		return _rectPaint;
	}
	
	
	@Override
	protected boolean onTap(int i) {
		boolean isTap = false;
		
		try
		{
			CtrlVehicleOverlayItem item = createItem(i);
			// The balloon is updated before the superclass handles the tap. If anything throws,
			// the error is logged and the tap is reported as not handled (false).
			updateBalloon(item);
			isTap = super.onTap(i);
		}
		catch(Exception ex)
		{
			CLogger.getInstance(context).logError("Exception caught", ex);
			AppUIUtils.sendExceptionBroadcast(context, true, getClass().getName());
		}
		
		return isTap;
	}
	
	/**
	 * Does nothing while no balloon exists.
	 */
	public void HideBallon() {
		
		if(_ctrlMapVehicleBalloon != null)
		{
			_ctrlMapVehicleBalloon.Hide();
		}
	}
	
	public boolean IsBallonShowed() {
		
		if(_ctrlMapVehicleBalloon != null)
		{
			return _ctrlMapVehicleBalloon.IsShowed();
		}		
	
		return false;
	}
	
	/**
	 * The given balloon replaces the current one. updateBalloon() then refreshes it only if
	 * follow-me is on and the focused vehicle's id is in the list.
	 */
	public void redirectBalloon(CtrlMapVehicleBalloon map_balloon) {
		
		this._ctrlMapVehicleBalloon = map_balloon;
		this._isRedirectBalloon = true;
		updateBalloon();
	}
	
	public CtrlMapVehicleBalloon getCurrentBalloon()
	{
		return _ctrlMapVehicleBalloon;
	}

	/**
	 * Scans every item and passes each one whose id equals the focused vehicle's id to
	 * updateBalloon(item), but only while follow-me is on. With no focused vehicle, nothing
	 * happens.
	 */
	public void updateBalloon() {
		
		for (int i = 0; i < size(); i++)
		{
			CtrlVehicleOverlayItem item = createItem(i);
			
			if(_focusedVehicle != null && _focusedVehicle.getId() == item.GetVehicle().getId())
			{
				if(_isFollowMe)
				{
					updateBalloon(item);
				}
			}
		}
		
	}

	protected void updateBalloon(CtrlVehicleOverlayItem item) {
		
		// Any existing balloon counts as redirected, so the creation branch below runs only when
		// there is no balloon yet.
		if(_ctrlMapVehicleBalloon != null)
		{
			this._isRedirectBalloon = true;
		}
		
		if(!this._isRedirectBalloon || this._ctrlMapVehicleBalloon == null)
		{			 
			_ctrlMapVehicleBalloon = new CtrlMapVehicleBalloon(
					_mvMap,
					item.GetVehicle().getPosition().getLongitude(),
					item.GetVehicle().getPosition().getLatitude());
			// A new balloon is not yet on the map, so the flag is cleared to take the addView
			// branch.
			this._isRedirectBalloon = false;
		}
		
		_ctrlMapVehicleBalloon.SetData(
				item.GetVehicle());
		
		MapView.LayoutParams params = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT,
				item.getPoint(), 
				MapView.LayoutParams.BOTTOM_CENTER);
		
		// MODE_MAP anchors the balloon's bottom centre at the vehicle's geo point, so the balloon
		// moves with the map.
		params.mode = MapView.LayoutParams.MODE_MAP;
		
		// An existing balloon only gets new layout params; a newly created one is added to the map
		// view.
		if(_isRedirectBalloon)
		{
			_ctrlMapVehicleBalloon.setLayoutParams(params);
		}
		else
		{
			_mvMap.addView(_ctrlMapVehicleBalloon, params);
		}
		
		//center the map on the vehicle
		_mvMap.getController().animateTo(item.getPoint());
		
		// Only on this map type does the shown vehicle become the focused one that later
		// updateBalloon() calls follow.
		if(_mvMap instanceof AtvVehicleMap.CITRMapView)
		{
			_focusedVehicle = item.GetVehicle();
			((AtvVehicleMap.CITRMapView)_mvMap).ShowFollowMe(item.GetVehicle());
		}
		
		_ctrlMapVehicleBalloon.invalidate();
	}
}
