/*
 * Drives a climate module through a CommunicationController: setStreamMode sends a $CLIMA command
 * that switches the temperature/pressure, humidity and light streams, and processData decodes
 * incoming little-endian frames by command id into readings sent out through DefaultNotifier. Each
 * reading's timestamp comes from the shared sensorTimes array. A date set by setDatalogDate is
 * used once, for the next decoded reading; otherwise the stream clock in slot 0 is used, or the
 * current time when that clock is null. Timed frames advance the stream clock before their values
 * are decoded.
 */
package com.welnemex.framework.node;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.reading.SensorReading;

import java.util.Date;
import java.util.EventListener;

public class ClimaSensor extends BaseSensor implements SensorAttributes.Loggable {
    private CommunicationController controller;
    /**
     * Slot 0 holds the stream clock and slot 2 a one-shot datalog date.
     */
    private Date[] sensorTimes = new Date[3];
    private boolean isHumidityStreaming = false;
    private boolean isTPStreaming = false;
    private boolean isLightStreaming = false;

	public interface ClimaTemperatureListener extends EventListener {
		void onClimaTemperatureUpdate(ClimaSensor sensor, SensorReading<Float> reading);
	}

	public interface ClimaPressureListener extends EventListener {
		void onClimaPressureUpdate(ClimaSensor sensor, SensorReading<Integer> reading);
	}

	public interface ClimaHumidityListener extends EventListener {
		void onClimaHumidityUpdate(ClimaSensor sensor, SensorReading<Float> reading);
	}

	public interface ClimaLightListener extends EventListener {
		void onClimaLightUpdate(ClimaSensor sensor, SensorReading<Float> reading);
	}

    ClimaSensor(CommunicationController controller, NodeEnums.ModuleLocation port, String serialNumber, NodeEnums.ModuleSubType subtype, byte version){
        super(port, serialNumber, NodeEnums.ModuleType.CLIMA, subtype, version);
        this.controller = controller;
    }

    @Override
    public boolean isStreaming(){
        // True if any of the three streams was last switched on by setStreamMode; the flags change
        // only there, never when data arrives.
        return (this.isHumidityStreaming | this.isTPStreaming | this.isLightStreaming);
    }

	public boolean isTPStreaming(){
		return this.isTPStreaming;
	}
	public boolean isHumidityStreaming(){
		return this.isHumidityStreaming;
	}

	public boolean isLightStreaming(){
		return this.isLightStreaming;
	}

	public void setStreamMode(boolean tpStream, boolean humidityStream, boolean lightStream){
        // Passes zero cadence and sample count, and through the five-argument form realtime mode,
        // so the stream clock restarts at the current time whenever a stream is left on.
        this.setStreamMode(tpStream, humidityStream, lightStream, 0, 0);
    }

	public void setStreamMode(boolean tpStream, boolean humidityStream, boolean lightStream, int cadence, int sampleCount, boolean isRealtime){
        this.isHumidityStreaming = humidityStream;
        this.isTPStreaming = tpStream;
        this.isLightStreaming = lightStream;

        // Both values are clamped to 0..32767 before sending, so a cadence of 40000 is sent as
        // 32767 and -5 as 0.
        int clampedCadence = cadence;
        int clampedSampleCount = sampleCount;

        if(cadence > 32767)
            clampedCadence = 32767;
        if(sampleCount > 32767)
            clampedSampleCount = 32767;
        if(cadence < 0)
            clampedCadence = 0;
        if(sampleCount < 0)
            clampedSampleCount = 0;

		// With TP and light on, cadence 100, 10 samples and realtime, this builds
		// "$CLIMA,1,0,1,100,10,1$".
		StringBuilder sb = new StringBuilder("$CLIMA,");

		if(tpStream)
			sb.append("1,");
		else
			sb.append("0,");

		if(humidityStream)
			sb.append("1,");
		else
			sb.append("0,");

		if(lightStream)
			sb.append("1,");
		else
			sb.append("0,");

		sb.append(clampedCadence).append(",").append(clampedSampleCount);

		if (isRealtime)
			sb.append(",1$");
		else
			sb.append(",0$");

		controller.sendString(sb.toString());

        // The clock changes only when some stream stays on: realtime starts it at now, otherwise
        // it is set to null. Turning every stream off leaves it untouched.
        if(this.isStreaming()) {
	        if(isRealtime)
				sensorTimes[0] = new Date();
	        else
				sensorTimes[0] = null;
        }
    }

    public void setStreamMode(boolean tpStream, boolean humidityStream, boolean lightStream, int cadence, int sampleCount){
        this.setStreamMode(tpStream, humidityStream, lightStream, cadence, sampleCount, true);
    }

    @Override
    public void startSensor() {
        setStreamMode(true, true, true);
    }

    @Override
    public void stopSensor() {
        setStreamMode(false, false, false);
    }

    /**
     * Provide implementation to handle the data value
     * @param commandId the command value sent down the line
     * @param data contains bytes aligned in little endian order
     * @param offset the position of the data in the buffer
     * @param length the number of data bytes
     * @return true if successfully handled
     */
    @Override
    public boolean processData(byte commandId, byte[] data, int offset, int length) {
        boolean success = true;

        // A known id with the wrong length returns false; an unknown id returns true without doing
        // anything.
        switch(commandId){
            case 0:
                if(length == 8){
                    // Temperature is decoded first, so it takes any pending datalog date, and the
                    // pressure from the same frame falls back to the stream clock or to the
                    // arrival time.
                    processTemperatureReading(data, offset);
                    processPressureReading(data, offset + 4);
                }
                else
                    success = false;
                break;
            case 1:
                if(length == 2)
                    processHumidityReading(data, offset);
                else
                    success = false;
                break;
            case 3:
                if(length == 4)
                    processLightReading(data, offset);
                else
                    success = false;
                break;
	        // Ids 16, 17 and 19 carry the same payload as 0, 1 and 3, followed by a 16-bit tick
	        // count. The clock is advanced first so that these readings carry the new time.
	        case 16:
		        if(length == 10){
					incrementTimeStamp(data, offset + 8);
			        processTemperatureReading(data, offset);
			        processPressureReading(data, offset + 4);
		        }
		        else
			        success = false;
		        break;
	        case 17:
		        if(length == 4){
					incrementTimeStamp(data, offset + 2);
			        processHumidityReading(data, offset);
		        }
		        else
			        success = false;
		        break;
	        case 19:
		        if(length == 6){
					incrementTimeStamp(data, offset + 4);
			        processLightReading(data, offset);
		        }
		        else
			        success = false;
		        break;
            default : break;
        }

        return  success;
    }

	protected void processPressureReading(byte[] data, int offset){
		int reading = ByteUtilities.byteArrayToIntLE(data, offset);
        final SensorReading<Integer> readObj;

        // Timestamp order, shared by all four decoders: a pending datalog date (flag 1) is taken
        // and then cleared, so only one reading gets it; else the stream clock (flag 2); else the
        // arrival time when the clock is null (flag 0).
        if(sensorTimes[2] != null){
            readObj = new SensorReading<Integer>(reading, sensorTimes[2], 1);
            sensorTimes[2] = null;
        }
        else if(sensorTimes[0] == null)
        	readObj = new SensorReading<Integer>(reading, new Date(), 0);
        else
            readObj = new SensorReading<Integer>(reading, sensorTimes[0], 2);

        DefaultNotifier.instance().dispatchClimaPressureReading(this, readObj);
	}

	protected void processLightReading(byte[] data, int offset){
		float reading = ByteUtilities.byteArrayToFloatLE(data, offset);

        final SensorReading<Float> readObj;
        if(sensorTimes[2] != null){
            readObj = new SensorReading<Float>(reading, sensorTimes[2], 1);
            sensorTimes[2] = null;
        }
        else if(sensorTimes[0] == null)
        	readObj = new SensorReading<Float>(reading, new Date(), 0);
        else
            readObj = new SensorReading<Float>(reading, sensorTimes[0], 2);

        DefaultNotifier.instance().dispatchClimaLightReading(this, readObj);
	}

	protected void processHumidityReading(byte[] data, int offset){
        short rawHumidity = ByteUtilities.byteArrayToShortLE(data, offset);
        // Hundredths of a percent, so a raw value of 4537 gives 45.37.
        float reading =  rawHumidity / 100.0f;
        final SensorReading<Float> readObj;

        if(sensorTimes[2] != null){
            readObj = new SensorReading<Float>(reading, sensorTimes[2], 1);
            sensorTimes[2] = null;
        }
        else if(sensorTimes[0] == null)
        	readObj = new SensorReading<Float>(reading, new Date(), 0);
        else
            readObj = new SensorReading<Float>(reading, sensorTimes[0], 2);

        DefaultNotifier.instance().dispatchClimaHumidityReading(this, readObj);
	}

	protected void processTemperatureReading(byte[] data, int offset){
        int rawTemperature = ByteUtilities.byteArrayToIntLE(data, offset);
		// Tenths of a degree read as a signed int, so a raw value of 235 gives 23.5 and -50 gives
		// -5.0.
		float reading =  rawTemperature / 10.0f;
        final SensorReading<Float> readObj;
        if(sensorTimes[2] != null){
            readObj = new SensorReading<Float>(reading, sensorTimes[2], 1);
            sensorTimes[2] = null;
        }
        else if(sensorTimes[0] == null)
        	readObj = new SensorReading<Float>(reading, new Date(), 0);
        else
            readObj = new SensorReading<Float>(reading, sensorTimes[0], 2);

        DefaultNotifier.instance().dispatchClimaTemperatureReading(this, readObj);
	}

	private void incrementTimeStamp(byte[] data, int offset) {
		// The ticks are read as a signed 16-bit value and added as milliseconds, so with the clock
		// at t and 500 ticks the clock becomes t + 500 ms. Nothing changes while no stream is on.
		final short ticks = ByteUtilities.byteArrayToShortLE(data, offset);
		if(this.isStreaming()) {
			final long newTime = sensorTimes[0].getTime() + ticks;
			sensorTimes[0] = new Date(newTime);
		}
	}

	@Override
	public void setDatalogDate(Date date) {
        // Kept only until the next reading is decoded; that reading takes the date and clears it.
        sensorTimes[2] = date;
    }
}
