package com.welnemex.framework.dispatcher;

import android.os.Handler;
import android.os.Looper;

import com.welnemex.framework.node.BaseSensor;
import com.welnemex.framework.node.ChromaDevice;
import com.welnemex.framework.node.ClimaSensor;
import com.welnemex.framework.node.MotionSensor;
import com.welnemex.framework.node.NodeDevice;
import com.welnemex.framework.node.enums.NodeEnums.ModuleLocation;
import com.welnemex.framework.node.reading.MotionReading;
import com.welnemex.framework.node.reading.SensorReading;
import com.welnemex.framework.node.reading.VTQuatReading;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.node.reading.VTYPRReading;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Delivers node and sensor events to the registered listeners. Every callback
 * is posted to the main thread; listeners may add or remove themselves (or
 * others) while being called.
 */
public class DefaultNotifier
{
	private static final DefaultNotifier INSTANCE = new DefaultNotifier();

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final List<MotionSensor.AccelerometerListener> mAccelerometerListeners = new CopyOnWriteArrayList<>();
	private final List<MotionSensor.GyroscopeListener> mGyroscopeListeners = new CopyOnWriteArrayList<>();
	private final List<MotionSensor.MagnetometerListener> mMagnetometerListeners = new CopyOnWriteArrayList<>();
	private final List<MotionSensor.OrientationListener> mAHRSListeners = new CopyOnWriteArrayList<>();
	private final List<MotionSensor.MotionEventListener> mMotionEventListeners = new CopyOnWriteArrayList<>();
	private final List<NodeDevice.ConnectionListener> mConnectionListeners = new CopyOnWriteArrayList<>();
	private final List<NodeDevice.StatusListener> mStatusListeners = new CopyOnWriteArrayList<>();
	private final List<NodeDevice.SensorDetector> mSensorDetectorListeners = new CopyOnWriteArrayList<>();
	private final List<NodeDevice.ButtonListener> mButtonListeners = new CopyOnWriteArrayList<>();
	private final List<NodeDevice.CryptoDataListener> mCryptoDataListeners = new CopyOnWriteArrayList<>();
	private final List<ClimaSensor.ClimaTemperatureListener> mClimaTemperatureListeners = new CopyOnWriteArrayList<>();
	private final List<ClimaSensor.ClimaPressureListener> mClimaPressureListeners = new CopyOnWriteArrayList<>();
	private final List<ClimaSensor.ClimaHumidityListener> mClimaHumidityListeners = new CopyOnWriteArrayList<>();
	private final List<ClimaSensor.ClimaLightListener> mClimaLightListeners = new CopyOnWriteArrayList<>();
	private final List<ChromaDevice.ChromaListener> mChromaListeners = new CopyOnWriteArrayList<>();

	private DefaultNotifier()
	{
	}

	/**
	 * @return the single notifier of the process
	 */
	public static DefaultNotifier instance()
	{
		return INSTANCE;
	}

	/**
	 * @return the handler of the main thread, on which every callback runs
	 */
	public Handler getHandler()
	{
		return this.mHandler;
	}

	/**
	 * Posts the call to every listener of the list. A listener removed before
	 * its post runs is skipped.
	 */
	private <L> void post(final List<L> listeners, final Consumer<L> call)
	{
		for (final L listener : listeners)
			this.mHandler.post(() -> {
				if (listeners.contains(listener))
					call.accept(listener);
			});
	}

	/** Registers a listener for accelerometer readings. */
	public void addAccelerometerListener(MotionSensor.AccelerometerListener listener) { this.mAccelerometerListeners.add(listener); }

	/** Unregisters a listener for accelerometer readings. */
	public void removeAccelerometerListener(MotionSensor.AccelerometerListener listener) { this.mAccelerometerListeners.remove(listener); }

	/** Registers a listener for gyroscope readings. */
	public void addGyroscopeListener(MotionSensor.GyroscopeListener listener) { this.mGyroscopeListeners.add(listener); }

	/** Unregisters a listener for gyroscope readings. */
	public void removeGyroscopeListener(MotionSensor.GyroscopeListener listener) { this.mGyroscopeListeners.remove(listener); }

	/** Registers a listener for magnetometer readings. */
	public void addMagnetometerListener(MotionSensor.MagnetometerListener listener) { this.mMagnetometerListeners.add(listener); }

	/** Unregisters a listener for magnetometer readings. */
	public void removeMagnetometerListener(MotionSensor.MagnetometerListener listener) { this.mMagnetometerListeners.remove(listener); }

	/** Registers a listener for orientation (quaternion and yaw/pitch/roll) readings. */
	public void addAHRSListener(MotionSensor.OrientationListener listener) { this.mAHRSListeners.add(listener); }

	/** Unregisters a listener for orientation readings. */
	public void removeAHRSListener(MotionSensor.OrientationListener listener) { this.mAHRSListeners.remove(listener); }

	/** Registers a listener for motion events. */
	public void addMotionEventListener(MotionSensor.MotionEventListener listener) { this.mMotionEventListeners.add(listener); }

	/** Unregisters a listener for motion events. */
	public void removeMotionEventListener(MotionSensor.MotionEventListener listener) { this.mMotionEventListeners.remove(listener); }

	/** Registers a listener for connection events. */
	public void addConnectionListener(NodeDevice.ConnectionListener listener) { this.mConnectionListeners.add(listener); }

	/** Unregisters a listener for connection events. */
	public void removeConnectionListener(NodeDevice.ConnectionListener listener) { this.mConnectionListeners.remove(listener); }

	/** Registers a listener for node status events. */
	public void addStatusListener(NodeDevice.StatusListener listener) { this.mStatusListeners.add(listener); }

	/** Unregisters a listener for node status events. */
	public void removeStatusListener(NodeDevice.StatusListener listener) { this.mStatusListeners.remove(listener); }

	/** Registers a listener for sensors plugged into or unplugged from a node. */
	public void addSensorDetectorListener(NodeDevice.SensorDetector listener) { this.mSensorDetectorListeners.add(listener); }

	/** Unregisters a listener for plugged or unplugged sensors. */
	public void removeSensorDetectorListener(NodeDevice.SensorDetector listener) { this.mSensorDetectorListeners.remove(listener); }

	/** Registers a listener for the node's button. */
	public void addButtonListener(NodeDevice.ButtonListener listener) { this.mButtonListeners.add(listener); }

	/** Unregisters a listener for the node's button. */
	public void removeButtonListener(NodeDevice.ButtonListener listener) { this.mButtonListeners.remove(listener); }

	/** Registers a listener for crypto data reads. */
	public void addCryptoDataListener(NodeDevice.CryptoDataListener listener) { this.mCryptoDataListeners.add(listener); }

	/** Unregisters a listener for crypto data reads. */
	public void removeCryptoDataListener(NodeDevice.CryptoDataListener listener) { this.mCryptoDataListeners.remove(listener); }

	/** Registers a listener for clima temperature readings. */
	public void addClimaTemperatureListener(ClimaSensor.ClimaTemperatureListener listener) { this.mClimaTemperatureListeners.add(listener); }

	/** Unregisters a listener for clima temperature readings. */
	public void removeClimaTemperatureListener(ClimaSensor.ClimaTemperatureListener listener) { this.mClimaTemperatureListeners.remove(listener); }

	/** Registers a listener for clima pressure readings. */
	public void addClimaPressureListener(ClimaSensor.ClimaPressureListener listener) { this.mClimaPressureListeners.add(listener); }

	/** Unregisters a listener for clima pressure readings. */
	public void removeClimaPressureListener(ClimaSensor.ClimaPressureListener listener) { this.mClimaPressureListeners.remove(listener); }

	/** Registers a listener for clima humidity readings. */
	public void addClimaHumidityListener(ClimaSensor.ClimaHumidityListener listener) { this.mClimaHumidityListeners.add(listener); }

	/** Unregisters a listener for clima humidity readings. */
	public void removeClimaHumidityListener(ClimaSensor.ClimaHumidityListener listener) { this.mClimaHumidityListeners.remove(listener); }

	/** Registers a listener for clima light readings. */
	public void addClimaLightListener(ClimaSensor.ClimaLightListener listener) { this.mClimaLightListeners.add(listener); }

	/** Unregisters a listener for clima light readings. */
	public void removeClimaLightListener(ClimaSensor.ClimaLightListener listener) { this.mClimaLightListeners.remove(listener); }

	/** Registers a listener for chroma readings, temperatures and white point calibrations. */
	public void addChromaListener(ChromaDevice.ChromaListener listener) { this.mChromaListeners.add(listener); }

	/** Unregisters a listener for chroma events. */
	public void removeChromaListener(ChromaDevice.ChromaListener listener) { this.mChromaListeners.remove(listener); }

	// motion sensor

	/** Dispatches an accelerometer reading. */
	public void dispatchAccelReading(MotionSensor sensor, MotionReading<?> reading)
	{
		post(this.mAccelerometerListeners, l -> l.onAccelerometerUpdate(sensor, reading));
	}

	/** Dispatches a gyroscope reading. */
	public void dispatchGyroscopeReading(MotionSensor sensor, MotionReading<?> reading)
	{
		post(this.mGyroscopeListeners, l -> l.onGyroscopeUpdate(sensor, reading));
	}

	/** Dispatches a magnetometer reading. */
	public void dispatchMagnetometerReading(MotionSensor sensor, MotionReading<?> reading)
	{
		post(this.mMagnetometerListeners, l -> l.onMagnetometerUpdate(sensor, reading));
	}

	/** Dispatches a yaw/pitch/roll reading to the AHRS listeners. */
	public void dispatchYPRreading(MotionSensor sensor, VTYPRReading reading)
	{
		post(this.mAHRSListeners, l -> l.onYPRReading(sensor, reading));
	}

	/** Dispatches a quaternion reading to the AHRS listeners. */
	public void dispatchORIDidUpdate(MotionSensor sensor, VTQuatReading reading)
	{
		post(this.mAHRSListeners, l -> l.onAHRSReading(sensor, reading));
	}

	/** Dispatches a motion event. */
	public void dispatchMotionEventUpdate(MotionSensor sensor, MotionSensor.EventCode code)
	{
		post(this.mMotionEventListeners, l -> l.onMotionEventUpdate(sensor, code));
	}

	// connection

	/** Dispatches that a connection to the node is being opened. */
	public void dispatchConnecting(NodeDevice node)
	{
		post(this.mConnectionListeners, l -> l.onConnecting(node));
	}

	/** Dispatches that the node is connected. */
	public void dispatchConnected(NodeDevice node)
	{
		post(this.mConnectionListeners, l -> l.onConnected(node));
	}

	/** Dispatches that the node is disconnected. */
	public void dispatchDisconnect(NodeDevice node)
	{
		post(this.mConnectionListeners, l -> l.onDisconnect(node));
	}

	/** Dispatches that a node has been discovered. */
	public void dispatchNodeDiscovered(NodeDevice node)
	{
		post(this.mConnectionListeners, l -> l.onNodeDiscovered(node));
	}

	/** Dispatches that the connection to the node failed. */
	public void dispatchConnectionFailed(NodeDevice node, Exception exception)
	{
		post(this.mConnectionListeners, l -> l.onConnectionFailed(node, exception));
	}

	/** Dispatches that the node has reported its sensors and is ready for use. */
	public void dispatchOnInitCommunicationCompleted(NodeDevice node)
	{
		post(this.mConnectionListeners, l -> l.onCommunicationInitCompleted(node));
	}

	// status

	/** Dispatches a battery level update. */
	public void dispatchBatteryUpdate(NodeDevice node)
	{
		post(this.mStatusListeners, l -> l.onBatteryLevelUpdate(node));
	}

	/** Dispatches a module status update. */
	public void dispatchModulesUpdate(NodeDevice node)
	{
		post(this.mStatusListeners, l -> l.onModulesUpdate(node));
	}

	/** Dispatches that a serial of the module at the location was received. */
	public void dispatchSerial(NodeDevice node, ModuleLocation location)
	{
		post(this.mStatusListeners, l -> l.onSerialsReceived(node, location));
	}

	/** Dispatches a module versions update. */
	public void dispatchModuleVersions(NodeDevice node)
	{
		post(this.mStatusListeners, l -> l.onModuleVersionsUpdated(node));
	}

	/** Dispatches a quiet mode update. */
	public void dispatchQuietMode(NodeDevice node)
	{
		post(this.mStatusListeners, l -> l.onQuietModeUpdated(node));
	}

	/** Dispatches a module subtypes update. */
	public void dispatchSubModuleUpdate(NodeDevice node)
	{
		post(this.mStatusListeners, l -> l.onSubModulesUpdate(node));
	}

	/** Dispatches that the firmware version was received. */
	public void dispatchFirmwareVersion(NodeDevice node)
	{
		post(this.mStatusListeners, l -> l.onFirmwareVersionReceived(node));
	}

	/** Dispatches that the model was received. */
	public void dispatchModelReceived(NodeDevice node)
	{
		post(this.mStatusListeners, l -> l.onModelReceived(node));
	}

	// sensors, button, crypto

	/** Dispatches that a sensor was plugged into the node. */
	public void dispatchSensorConnected(NodeDevice node, BaseSensor sensor)
	{
		post(this.mSensorDetectorListeners, l -> l.onSensorConnected(node, sensor));
	}

	/** Dispatches that a sensor was unplugged from the node. */
	public void dispatchSensorRemoved(NodeDevice node, BaseSensor sensor)
	{
		post(this.mSensorDetectorListeners, l -> l.onSensorDisconnected(node, sensor));
	}

	/**
	 * Dispatches a button event.
	 * 
	 * @param pushed
	 *            true when the button was pushed, false when released
	 */
	public void dispatchButtonDidPressed(NodeDevice node, boolean pushed)
	{
		post(this.mButtonListeners, l -> {
			if (pushed)
				l.onPushed(node);
			else
				l.onReleased(node);
		});
	}

	/** Dispatches that one half of a crypto block was received. */
	public void dispatchCryptoDataReceived(NodeDevice node, int block, int half)
	{
		post(this.mCryptoDataListeners, l -> l.nodeDeviceDidUpdateCryptoData(node, block, half));
	}

	/** Dispatches the complete crypto data. */
	public void dispatchCryptoDidTransmit(NodeDevice node, ByteBuffer buffer)
	{
		post(this.mCryptoDataListeners, l -> l.nodeDeviceDidTransmitCryptoData(node, buffer));
	}

	// clima

	/** Dispatches a clima temperature reading. */
	public void dispatchClimaTemperatureReading(ClimaSensor sensor, SensorReading<Float> reading)
	{
		post(this.mClimaTemperatureListeners, l -> l.onClimaTemperatureUpdate(sensor, reading));
	}

	/** Dispatches a clima pressure reading. */
	public void dispatchClimaPressureReading(ClimaSensor sensor, SensorReading<Integer> reading)
	{
		post(this.mClimaPressureListeners, l -> l.onClimaPressureUpdate(sensor, reading));
	}

	/** Dispatches a clima humidity reading. */
	public void dispatchClimaHumidityReading(ClimaSensor sensor, SensorReading<Float> reading)
	{
		post(this.mClimaHumidityListeners, l -> l.onClimaHumidityUpdate(sensor, reading));
	}

	/** Dispatches a clima light reading. */
	public void dispatchClimaLightReading(ClimaSensor sensor, SensorReading<Float> reading)
	{
		post(this.mClimaLightListeners, l -> l.onClimaLightUpdate(sensor, reading));
	}

	// chroma

	/** Dispatches the result of a white point calibration. */
	public void dispatchChromaDidCompleteWithWhitePointCal(ChromaDevice chroma, boolean success)
	{
		post(this.mChromaListeners, l -> l.onWhitePointCalComplete(chroma, success));
	}

	/** Dispatches a chroma temperature reading in celsius. */
	public void dispatchDidChromaTempReceived(ChromaDevice chroma, Float temperature)
	{
		post(this.mChromaListeners, l -> l.onChromaTemperatureReading(chroma, temperature));
	}

	/** Dispatches a chroma color reading. */
	public void dispatchDidChromaReadingReceived(ChromaDevice chroma, VTRGBCReading reading)
	{
		post(this.mChromaListeners, l -> l.onChromaReadingReceived(chroma, reading));
	}
}
