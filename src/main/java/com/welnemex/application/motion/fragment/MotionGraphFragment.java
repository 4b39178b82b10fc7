/*
 * Feeds three ChartViews from DefaultNotifier's accelerometer, gyroscope and magnetometer
 * listeners. onResume turns the sensitivity preferences into chart ranges and labels, registers
 * this fragment for all three sensors and asks the connected node, if any, to stream; onPause only
 * unregisters. Each update callback adds one x, y, z sample to its chart, which redraws itself.
 */
package com.welnemex.application.motion.fragment;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnemex.application.motion.R;
import com.welnemex.framework.android.BaseActivity;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.MotionSensor;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.reading.MotionReading;
import com.welnemex.framework.node.reading.PreciseMotionReading;

import java.util.Arrays;

/**
 * Live charts of the accelerometer, gyroscope and magnetometer. The chart ranges come from the
 * sensitivity settings; the sensor has no command to change its own scales.
 */
public class MotionGraphFragment extends Fragment implements MotionSensor.AccelerometerListener,
        MotionSensor.GyroscopeListener, MotionSensor.MagnetometerListener {
    public static final String TAG = "MotionGraphFragment";
    /**
     * Fixed magnetometer range in Gauss; the earth's field stays well inside it.
     */
    private static final float MAGNET_RANGE = 2;
    private ChartView accelChart;
    private ChartView gyroChart;
    private ChartView magnetChart;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.motion, container, false);
        accelChart = (ChartView) view.findViewById(R.id.accelChart);
        gyroChart = (ChartView) view.findViewById(R.id.gyroChart);
        magnetChart = (ChartView) view.findViewById(R.id.magnetChart);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored strings double as the numeric chart range, so a preference that is not a
        // number makes Float.parseFloat throw; when unset, 8 and 2000 are used.
        String accel = prefs.getString(getString(R.string.setting_accelerometer_sensitivity), "8");
        String gyro = prefs.getString(getString(R.string.setting_gyroscope_sensitivity), "2000");
        accelChart.setRange(Float.parseFloat(accel), getString(R.string.accelerometer) + " "
                + humanLabel(accel, R.array.accel_scale_values, R.array.accel_scale_human));
        gyroChart.setRange(Float.parseFloat(gyro), getString(R.string.gyroscope) + " "
                + humanLabel(gyro, R.array.gyro_full_scale_values, R.array.gyro_full_scale_human));
        // The magnetometer label is fixed text and has to match MAGNET_RANGE by hand.
        magnetChart.setRange(MAGNET_RANGE, "Magnetometer ±2 Gauss");

        DefaultNotifier.instance().addAccelerometerListener(this);
        DefaultNotifier.instance().addGyroscopeListener(this);
        DefaultNotifier.instance().addMagnetometerListener(this);
        NodeDevice device = ((BaseActivity) getActivity()).getConnectedDevice();
        if (device != null) {
            // Sent on every resume, since onPause never turns streaming off; a node connected
            // while this fragment is already in front gets no stream request from here.
            device.getMotionSensor().setStreamMode(true, true, true, 0, 0, true);
        }
    }

    /**
     * Only the charts stop listening; streaming goes on so a running recording keeps its readings.
     */
    @Override
    public void onPause() {
        super.onPause();
        DefaultNotifier.instance().removeAccelerometerListener(this);
        DefaultNotifier.instance().removeGyroscopeListener(this);
        DefaultNotifier.instance().removeMagnetometerListener(this);
    }

    private String humanLabel(String value, int valuesId, int humanId) {
        // Finds the value in the values array and returns the human string at the same index, or
        // the raw value when it is not listed, so both arrays must stay in the same order.
        int index = Arrays.asList(getResources().getStringArray(valuesId)).indexOf(value);
        return index < 0 ? value : getResources().getStringArray(humanId)[index];
    }

    @Override
    public void onAccelerometerUpdate(MotionSensor node, MotionReading reading) {
        // Each callback assumes readings arrive as PreciseMotionReading; any other MotionReading
        // subclass would throw ClassCastException here.
        PreciseMotionReading r = (PreciseMotionReading) reading;
        accelChart.add(r.getX(), r.getY(), r.getZ());
    }

    @Override
    public void onGyroscopeUpdate(MotionSensor node, MotionReading reading) {
        PreciseMotionReading r = (PreciseMotionReading) reading;
        gyroChart.add(r.getX(), r.getY(), r.getZ());
    }

    @Override
    public void onMagnetometerUpdate(MotionSensor node, MotionReading reading) {
        PreciseMotionReading r = (PreciseMotionReading) reading;
        magnetChart.add(r.getX(), r.getY(), r.getZ());
    }
}
