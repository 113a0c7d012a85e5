/*
 * Backs a list of device toggles keyed by name strings ("wifi", "data", "bt", "sync", "grayscale",
 * "brightness", "timeout", "vibrate"), with one DeviceControl per row kept in the row's tag.
 * getView builds that control through createControl and binds it with a label and an icon picked
 * by level from a typed resource array. At bind time a state cached by updateState or
 * refreshStates is used in preference to reading the device's SettingControl from DeviceManager.
 * toggle reads the current value, writes the next one, sends an analytics event and, once the
 * write succeeds, advances the level with a two-stage icon flip. Brightness and timeout subclasses
 * cycle through four and three levels with their own thresholds.
 */
package com.zenrivio.batteryadvisor.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.batteryadvisor.ga.AnalyticsEvents;
import com.zenrivio.batteryadvisor.setting.DeviceManager;
import com.zenrivio.batteryadvisor.setting.NetworkSetting;
import com.zenrivio.batteryadvisor.setting.SettingControl;
import com.zenrivio.batteryadvisor.view.RotateAnimation;
import com.zenrivio.batteryoptimizer.R;
import com.zenrivio.remaintimelib.RemainTimeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceControlAdapter extends BaseAdapter {

	private Context context;
	private List<String> devices;
	/**
	 * Device name to last read state. It is created lazily and stays null until updateState or
	 * refreshStates runs.
	 */
	private Map<String, Object> states;
	
	public DeviceControlAdapter(Context ctx) {
		this.context = ctx.getApplicationContext();
		devices = new ArrayList<String>();
	}
	
	@Override
	public int getCount() {
		return devices.size();
	}

	public String getDeviceName(int position) {
		return devices.get(position);
	}
	
	@Override
	public Object getItem(int position) {
		return getDeviceName(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Keeps the given list without notifying observers, so the caller must trigger a redraw.
	 */
	public void setDevices(List<String> list) {
		this.devices = list;
	}

	/**
	 * Empty names and names with no SettingControl are skipped. If getCurrentState throws, any
	 * earlier cached value for that name is left in place.
	 */
	public void updateState(String deviceName) {
		
		if (states == null) {
			states = new HashMap<String, Object>();
		}

		if (!TextUtils.isEmpty(deviceName)) {
			DeviceManager mgr = DeviceManager.getInstance(context);
			SettingControl setting = mgr.findToggle(deviceName);

			if (setting != null) {
				try {
					states.put(deviceName, setting.getCurrentState());
				} catch (Exception e) {
					// ignore this
				}
			}
		}
	}

	/**
	 * Re-reads and caches the state of every listed device, in list order.
	 */
	public void refreshStates() {

		if (states == null) {
			states = new HashMap<String, Object>();
		}

		for (int i = 0; i < getCount(); i++) {
			updateState(getDeviceName(i));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row gets a new view and control. A recycled row whose control names another
		// device is rebuilt, because each control carries its own icon set and level. A recycled
		// row for the same device is rebound in place. A recycled row whose tag is null, or whose
		// control has an empty name, is returned unbound.
		if (convertView == null) {
			convertView = inflateItemView(position, parent);

			// createControlAt returns null for an unknown or empty name, and the tag is then set
			// to null.
			DeviceControl control = createControlAt(position);
			// The ternary binds looser than &&, so the cached state is passed only when the name
			// is non-empty and the map exists; otherwise null makes bindView read the live value.
			if (control != null) control.bindView(
					convertView, 
					!TextUtils.isEmpty(getDeviceName(position)) &&
					states != null ? states.get(getDeviceName(position)) : null);

			convertView.setTag(control);
		} else {

			DeviceControl control = (DeviceControl) convertView.getTag();
			
			if (control != null) {
				
				String dvcName = control.getDeviceName();
				
				if (!TextUtils.isEmpty(dvcName)) {
					if (!dvcName.equals(getDeviceName(position))) {
						
						convertView = inflateItemView(position, parent);
						control = createControlAt(position);
						if (control != null) control.bindView(
								convertView,
								!TextUtils.isEmpty(getDeviceName(position)) &&
								states != null ? states.get(getDeviceName(position)) : null);

						convertView.setTag(control);
					} else {
						
						control.bindView(
								convertView, 
								!TextUtils.isEmpty(getDeviceName(position)) &&
								states != null ? states.get(getDeviceName(position)) : null);

						convertView.setTag(control);
					}
				}
			}
		}
		
		return convertView;
	}

	/**
	 * Swallows the exception that createControl throws for unknown names and returns null in its
	 * place.
	 */
	private DeviceControl createControlAt(int position) {
		
		DeviceControl ctrl = null;
		
		try {
			ctrl = createControl(context, getDeviceName(position));
	    } catch (Exception e) {
	    	// ignore this
	    }
		
		return ctrl;
	}
	
	private View inflateItemView(int position, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.device_view, parent, false);
	}
	
	/**
	 * Returns null for an empty name and throws for an unknown one. The empty anonymous subclasses
	 * behave exactly like DeviceControl: two levels that alternate between 0 and non-zero.
	 */
	public static DeviceControl createControl(Context ctx, String deviceName) throws Exception {

		DeviceControl ctrl = null;

		if (!TextUtils.isEmpty(deviceName)) {

			if (deviceName.equals("wifi")) {

				ctrl = new DeviceControl(ctx, deviceName, R.array.wifiIcon) {
					
				};

			} else if (deviceName.equals("data")) {

				ctrl = new DeviceControl(ctx, deviceName, R.array.dataIcon) {
					
				};

			} else if (deviceName.equals("bt")) {

				ctrl = new DeviceControl(ctx, deviceName, R.array.bluetoothIcon) {
					
				};

			} else if (deviceName.equals("sync")) {

				ctrl = new DeviceControl(ctx, deviceName, R.array.syncIcon) {
					
				};

			} else if (deviceName.equals("grayscale")) {

				ctrl = new DeviceControl(ctx, deviceName, R.array.grayscaleIcon) {
					
				};

			} else if (deviceName.equals("brightness")) {

				// Four levels with thresholds 20*255/100 = 51.0 and 70*255/100 = 178.5, and 1000
				// as a separate top value. toggle writes 25, 76, 204 and 1000 in turn, which
				// levelFor maps to 0, 1, 2 and 3. Each write therefore moves one step, matching
				// advance's (level + 1) % 4.
				ctrl = new DeviceControl(ctx, deviceName, R.array.brightnessIcon) {

					@Override
					public void toggle(View view) {
						
						if (!TextUtils.isEmpty(getDeviceName())) {
							
							DeviceManager mgr = DeviceManager.getInstance(context);
							SettingControl setting = mgr.findToggle(getDeviceName());

							if (setting != null) {

								Object value = null;

								try {
									value = setting.getCurrentState();
								} catch (Exception e) {
									// ignore this
								}

								// A value that cannot be read, or is not an Integer, counts as 0,
								// falls into the first threshold branch and is written as 76.
								int val = 0;
								if (value instanceof Integer) {

									val = ((Integer) value).intValue();
								}

								RemainTimeManager rtm = RemainTimeManager.getInstance(context);
								long before = rtm.getRemainingTime();

								try {

									String event = context.getResources().getString(R.string.ga_event_label_sensors_brightness);
									if (val == 1000) {
										setting.setState(25);
										AnalyticsEvents.sendBatteryEvent(context,
												5,
												event);
									} else if (val <= 20 * 255.0
											/ 100.0) {

										setting.setState(76);
										AnalyticsEvents.sendBatteryEvent(context,
												4,
												event);
									} else if (val <= 70 * 255.0
											/ 100.0) {
										setting.setState(204);
										AnalyticsEvents.sendBatteryEvent(context,
												4,
												event);
									} else {
										setting.setState(1000);
										AnalyticsEvents.sendBatteryEvent(context,
												5,
												event);
									}
								} catch (Exception e) {
									// ignore this
									return;
								}

								// Advances the icon only once the value was set.
								advance(view, before);
							}
						}
					}

					@Override
					protected int levelCount() {
						return 4;
					}

					@Override
					protected void setLabelColor(TextView label, int level) {
						
						if (label != null) {
							if (level == 2) {
								label.setTextColor(context.getResources().getColor(R.color.blue_normal));
							} else {
								label.setTextColor(context.getResources().getColor(R.color.gray_text));
							}
						}
					}

					@Override
					public int levelFor(Object value) {
						
						int lvl = 0;
						
						if (value instanceof Integer) {
							
							int t = ((Integer) value).intValue();
							if (t == 1000) {

								lvl = 3;
							} else if (t <= 20 * 255.0 /
									100.0) {

								lvl = 0;
							} else if (t <= 70 * 255.0 /
									100.0) {

								lvl = 1;
							} else {

								lvl = 2;
							}
						}

						return lvl;
					}
				};

			} else if (deviceName.equals("timeout")) {

				// Three levels: a value up to 15000 is written as 30000 (level 1), up to 30000 as
				// 300000 (level 2), and anything above as 15000 (level 0). Each toggle therefore
				// steps one level, as advance expects with levelCount 3.
				ctrl = new DeviceControl(ctx, deviceName, R.array.timeoutIcon) {

					@Override
					public void toggle(View view) {
						
						if (!TextUtils.isEmpty(getDeviceName())) {
							
							DeviceManager mgr = DeviceManager.getInstance(context);
							SettingControl setting = mgr.findToggle(getDeviceName());

							if (setting != null) {

								Object value = null;

								try {
									value = setting.getCurrentState();
								} catch (Exception e) {
									// ignore this
								}

								int val = 0;
								if (value instanceof Integer) {

									val = ((Integer) value).intValue();
								}

								RemainTimeManager rtm = RemainTimeManager.getInstance(context);
								long before = rtm.getRemainingTime();

								String event = context.getResources().getString(R.string.ga_event_label_sensors_timeout);
								try {

									if (val <= 15000) {
										
										setting.setState(30000);
										AnalyticsEvents.sendBatteryEvent(context,
												5,
												event);
									} else if (val <= 30000) {
										
										setting.setState(300000);
										AnalyticsEvents.sendBatteryEvent(context,
												5,
												event);
									} else {
										
										setting.setState(15000);
										AnalyticsEvents.sendBatteryEvent(context,
												4,
												event);
									}
								} catch (Exception e) {
									// ignore this
									return;
								}

								advance(view, before);
							}
						}
					}

					@Override
					protected int levelCount() {
						return 3;
					}

					@Override
					protected void setLabelColor(TextView label, int level) {
						if (label != null) {
							if (level == 2) {
								label.setTextColor(context.getResources().getColor(R.color.blue_normal));
							} else {
								label.setTextColor(context.getResources().getColor(R.color.gray_text));
							}
						}
					}

					@Override
					public int levelFor(Object value) {

						int lvl = 0;
						if (value instanceof Integer) {

							int t = ((Integer) value).intValue();
							if (t <= 15000) {
								
								lvl = 0;
							} else if (t <= 30000) {
								
								lvl = 1;
							} else {
								
								lvl = 2;
							}
						}

						return lvl;
					}
				};

			} else if (deviceName.equals("vibrate")) {

				ctrl = new DeviceControl(ctx, deviceName, R.array.vibrateIcon) {
					
				};

			} else {

				throw new Exception("DeviceName transfered to creation method is not correct!");
			}
		}
			
		return ctrl;
	}

	/**
	 * Holds one device's name, its icon resource ids and the current level. The level is the index
	 * into those ids that is shown now.
	 */
	public static class DeviceControl {

		private String deviceName;
		protected Context context;
		/**
		 * Must stay below iconIds.length, so the icon array needs at least levelCount() entries.
		 */
		protected volatile int level = 0;
		protected boolean animating = false;
		
		/**
		 * Filled by bindView, which must run before updateLevel or advance because both index this
		 * array.
		 */
		private int[] iconIds;
		private int iconArrayId;
		
		public DeviceControl(Context ctx, String deviceName, int iconArrayId) {
			this.context = ctx.getApplicationContext();
			this.deviceName = deviceName;
			this.iconArrayId = iconArrayId;
		}
		
		/**
		 * The view must contain R.id.image and R.id.name, since a known device name sets the label
		 * text without a null check. A given state takes precedence over reading the live value.
		 * If levelFor or readValue throws, the previous level is kept. The icon ids are reloaded
		 * from resources on every bind.
		 */
		public void bindView(View view, Object state) {
			
			ImageView image = null;
			TextView label = null;
			
			if (view != null) {
				image = (ImageView) view.findViewById(R.id.image);
				label = (TextView) view.findViewById(R.id.name);
			}
			
			if (!TextUtils.isEmpty(deviceName)) {
				
				if (deviceName.equals("wifi")) {
					
					label.setText(context
							.getString(R.string.device_control_wifi));
				} else if (deviceName
						.equals("data")) {

					label.setText(context
							.getString(R.string.device_control_data));
				} else if (deviceName.equals("bt")) {

					label.setText(context
							.getString(R.string.device_control_bluetooth));
				} else if (deviceName
						.equals("sync")) {

					label.setText(context
							.getString(R.string.device_control_sync));
				} else if (deviceName.equals("brightness")) {

					label.setText(context
							.getString(R.string.device_control_brightness));
				} else if (deviceName.equals("timeout")) {

					label.setText(context
							.getString(R.string.device_control_timeout));
				} else if (deviceName
						.equals("vibrate")) {

					label.setText(context
							.getString(R.string.device_control_vibrate));
				} else if (deviceName
						.equals("grayscale")) {
					
					label.setText(context
							.getString(R.string.device_control_grayscale));
				}
			}
			
			if (iconArrayId != 0) {

				TypedArray typedArray = context.getResources().obtainTypedArray(iconArrayId);
				int artLength = typedArray.length();
				
				iconIds = new int[artLength];
				for (int c = 0; c < artLength; c++) {

					iconIds[c] = typedArray.getResourceId(c, 0);
				}
				
				// TypedArray instances must be recycled after use.
				typedArray.recycle();

				try {

					// Judge the preference of toggle button at the beginning.
					if (state != null) {
						
						level = levelFor(state);
					} else {
						
						level = levelFor(readValue());
					}
				} catch (Exception e) {
					// ignore this
				}
				
				setLabelColor(label, level);

				if (iconIds != null && iconIds.length > 0) {
					
					image.setImageResource(iconIds[level]);
				}
			}
		}
		
		public String getDeviceName() {
			return deviceName;
		}
		
		/**
		 * Default two-level mapping: a non-zero Integer is level 1, and anything else, including
		 * null, is level 0.
		 */
		public int levelFor(Object value) {
			return value instanceof Integer && ((Integer) value).intValue() != 0 ? 1
					: 0;
		}

		/**
		 * Returns null when DeviceManager has no SettingControl for the name, and throws only when
		 * the name is empty.
		 */
		public Object readValue() throws Exception {

			if (!TextUtils.isEmpty(deviceName)) {
				
				DeviceManager mgr = DeviceManager.getInstance(context);
				SettingControl setting = mgr.findToggle(deviceName);

				if (setting != null) {
					return setting.getCurrentState();
				}
				
				return null;
			}
			
			throw new Exception("DeviceName is null or can not get device instance from DeviceManager.");
		}

		/**
		 * When click, toggle device.
		 */
		public void toggle(View view) {
			
			if (!TextUtils.isEmpty(deviceName)) {

				DeviceManager mgr = DeviceManager.getInstance(context);
				SettingControl setting = mgr.findToggle(deviceName);

				if (setting != null) {

					Object value = null;

					try {
						value = setting.getCurrentState();
					} catch (Exception e) {
						// ignore this
					}

					int val = 0;

					if (value instanceof Integer) {

						val = ((Integer) value).intValue();
					}

					RemainTimeManager rtm = RemainTimeManager
							.getInstance(context);
					long before = rtm.getRemainingTime();

					long t = System.currentTimeMillis();
					String event = null;

					if ("wifi".equals(deviceName)) {
						event = context.getResources().getString(
								R.string.ga_event_label_sensors_wifi);
					} else if ("bt".equals(deviceName)) {
						event = context.getResources().getString(
								R.string.ga_event_label_sensors_bluetooth);
					} else if ("data".equals(deviceName)) {
						event = context.getResources().getString(
								R.string.ga_event_label_sensors_data);
					} else if ("grayscale".equals(deviceName)) {						
						event = context.getResources().getString(
								R.string.ga_event_label_sensors_grayscale);						
					} else if ("brightness".equals(deviceName)) {
						event = context.getResources().getString(
								R.string.ga_event_label_sensors_brightness);
					} else if ("timeout".equals(deviceName)) {
						event = context.getResources().getString(
								R.string.ga_event_label_sensors_timeout);
					} else if ("sync".equals(deviceName)) {
						event = context.getResources().getString(
								R.string.ga_event_label_sensors_sync);
					} else if ("vibrate".equals(deviceName)) {
						event = context.getResources().getString(
								R.string.ga_event_label_sensors_vibrate);
					}

					boolean result = false;

					// The switch-on event is sent whether or not setState succeeded, while the
					// switch-off event is sent only after a successful write.
					if (val == 0) {
						// currently is off, turn on it
						try {

							setting.setState(1);
							result = true;
						} catch (Exception e) {
							// ignore this
						}
						AnalyticsEvents.sendBatteryEvent(context, 
								4,
								event);
					} else {
						// currently is on, turn off it
						try {
							if (setting instanceof NetworkSetting) {

								setting.setState(0x10000);
							} else {

								setting.setState(0);
							}
							AnalyticsEvents.sendBatteryEvent(context, 
									5,
									event);
							result = true;
						} catch (Exception e) {
							// ignore it
						}
					}

					// Skip the icon animation when switching took too long
					if (System.currentTimeMillis() - t >= 400) {

						result = false;
					}


					if (result) {
						
						advance(view, before);
					}
				}
			}
		}
		
		/**
		 * to is the new level, used for the label colour. from and dest are the icon resource ids
		 * shown before and after the flip.
		 */
		private void animateSwitch(View view, final int to, int from, final int dest) {
			
			view.setClickable(false);

			flipIcon(view, from, dest, to);

			view.setClickable(true);
		}

		/**
		 * The first stage shows the old icon and runs 0 to 90 over 600 ms. When it ends, the new
		 * icon and label colour are set and a second stage runs 270 to 360 over 600 ms, both using
		 * the image's centre coordinates. An image not yet laid out has zero size, so its centre
		 * is 0,0.
		 */
		private void flipIcon(final View view, int from, final int dest, final int labelLevel) {

			if (view != null) {
				
				final ImageView image = (ImageView) view.findViewById(R.id.image);
				final float centerX = image.getWidth() / 2.0f;
				final float centerY = image.getHeight() / 2.0f;

				RotateAnimation rotation;

				rotation = new RotateAnimation(0, 90, centerX, centerY, 0,
						false);
				rotation.setDuration(600);
				rotation.setFillAfter(true);
				rotation.setInterpolator(new LinearInterpolator());
				image.setImageResource(from);

				rotation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

						RotateAnimation rotation1 = new RotateAnimation(270,
								360, centerX, centerY, 0, false);
						rotation1.setDuration(600);
						rotation1.setFillAfter(true);
						rotation1.setInterpolator(new LinearInterpolator());
						image.setImageResource(dest);

						TextView label = (TextView) view.findViewById(R.id.name);
						setLabelColor(label, labelLevel);

						image.startAnimation(rotation1);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});

				image.startAnimation(rotation);
			}
		}

		/**
		 * A label is required here, unlike in the brightness and timeout overrides, which check
		 * for null. Level 0 is grey and any other level is blue.
		 */
		protected void setLabelColor(TextView label, int level) {
			
			if (level == 0) {
				label.setTextColor(context.getResources().getColor(R.color.gray_text));
			} else {
				label.setTextColor(context.getResources().getColor(R.color.blue_normal));
			}
		}
		
		/**
		 * Number of levels that advance cycles through. Subclasses with more icons override it.
		 */
		protected int levelCount() {
			return 2;
		}
		
		/**
		 * Re-reads the live value and animates only when its level differs from the shown one. A
		 * failed read leaves i equal to level, so nothing happens.
		 */
		public void updateLevel(View view) {
			
			final int lvl = level;
			int i = lvl;
			
			try {
			    i = levelFor(readValue());
			} catch (Exception e) {
				// ignore this
			}
			
			if (i != level) {

				animateSwitch(view, i, iconIds[level], iconIds[i]);
				level = i;
			}
		}
		
		/**
		 * Does not re-read the device; it assumes the preceding write moved exactly one level. For
		 * example, in the base class level 1 gives (1 + 1) % 2 = 0, and brightness level 3 wraps
		 * to 0.
		 */
		protected void advance(View view, long t0) {
			
			int to = (level + 1) % levelCount();

			animateSwitch(view, to, iconIds[level], iconIds[to]);

			int from = level;
			level = to;
		}
	}
}
