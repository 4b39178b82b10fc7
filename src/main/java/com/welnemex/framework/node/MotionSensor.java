/*
 * Models a motion sensing module. It sends `$`-delimited text commands through a
 * CommunicationController and decodes binary packets into accelerometer, gyroscope, magnetometer,
 * orientation and event notifications. Incoming packets enter through processData, which checks
 * each command's payload length and routes it to per-sensor decoders; these scale raw samples and
 * dispatch the results through the DefaultNotifier singleton. Scale factors are either fixed in
 * the constructor from the model number or filled in later from a configuration reply (command 25)
 * decoded by processStatusKoreConf. Reading times come from a stream clock kept in sensorTimes[0],
 * which setStreamMode starts and timed packets advance. During a high-speed transfer,
 * accelerometer readings are timed instead from hsaStartTime plus offsets set by
 * setHighSpeedAccelerometerCollectionConfig.
 */
package com.welnemex.framework.node;

import android.util.Log;

import com.welnemex.ByteUtilities;
import com.welnemex.framework.android.bluetooth.BluetoothService;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.interfaces.PercentProgressListener;
import com.welnemex.framework.node.reading.KoreConfigurationInfo;
import com.welnemex.framework.node.reading.MotionReading;
import com.welnemex.framework.node.reading.PreciseMotionReading;
import com.welnemex.framework.node.reading.VTQuatReading;
import com.welnemex.framework.node.reading.VTYPRReading;

import java.util.Date;
import java.util.EventListener;

//
//  MotionSensor
//
//  Represents the Node Motion Sensor (KORE)
//
public class MotionSensor extends BaseSensor implements SensorAttributes.Streamable {

    // Motion Params
    private Date hsaStartTime;
    /**
     * Set to the current time when a collection-end event arrives in processHSAEvent, and cleared
     * with the rest of the high-speed state in processHSATXComplete.
     */
    private Date hsaEndTime;
    /**
     * Samples per second of the last accepted high-speed request, always a multiple of 50 between
     * 150 and 1000. 1000 divided by this value gives the sample period in milliseconds used to
     * time high-speed readings. processHSATXComplete resets it to -1.
     */
    private int hsaSamplingFrequency;
    /**
     * Set together with waveCount by setHighSpeedAccelerometerCollectionConfig and reset to -1
     * when a transfer completes. wave is the number of sample periods added before the first
     * reading's time; waveCount is the number of periods added for each step of
     * currentReadingIndex.
     */
    private int wave;
    /**
     * Full-scale values that turn raw signed 16-bit samples into readings. Accelerometer and
     * gyroscope samples are divided by 32767 and multiplied by their scale; magnetometer samples
     * are divided by the XY or Z value. They are fixed for models above 20.0 and otherwise stay 0
     * until a configuration reply sets them.
     */
    private int accScale;
    private int gyroScale;
    private int magXYScale;
    private int magZScale;
    /**
     * These mirror the flags of the last stream command sent. isStreaming ORs all three, and that
     * result decides whether the stream clock is kept and whether incrementTimeStamp advances it.
     */
    private boolean isAccelStreaming;
    private boolean isMagStreaming;
    private boolean isGyroStreaming;

    // Transfer params
    private Date[] sensorTimes = new Date[3];
    /**
     * sensorTimes[0] is the stream clock, and only element 0 is touched in this class.
     * currentReadingIndex counts the high-speed accelerometer readings timed so far in the current
     * transfer; processAccelReading post-increments it, and it restarts at 0 when a new transfer
     * is configured.
     */
    private int currentReadingIndex =0;
    
    
    /**
     * Every command built in this class is sent as a string through this controller.
     */
    private final CommunicationController controller;
    /**
     * Compared against 20.0 and 20.9 to choose between fixed scales and a configuration request,
     * and against 20.0 again when a configuration reply arrives.
     */
    private final float model;
    // High speed collection progress listener
    PercentProgressListener hsaProgressListener;
    int waveCount;
    /**
     * hsaProgressListener is stored by the listener form of fetchHighSpeedAccelerometerCollection.
     * isFetchingAccelStream is true from setHighSpeedAccelerometerCollectionConfig until
     * processHSATXComplete, that is, while a high-speed transfer is in progress.
     */
    boolean isFetchingAccelStream;
   
    
    
    
    
    //Motion Event Listeners
    public interface OrientationListener extends EventListener{
    	/**
    	 * Signatures match the orientation readings built here: quaternions from command 45 and
    	 * yaw-pitch-roll from command 30, each paired with the sensor that decoded them.
    	 */
    	public void onAHRSReading(MotionSensor node, VTQuatReading reading);
    	public void onYPRReading(MotionSensor node, VTYPRReading reading);
    }
    /**
     * The per-sensor callbacks take the sensor and a MotionReading. The readings this class builds
     * are PreciseMotionReading values scaled by the current full-scale fields.
     */
    public interface AccelerometerListener extends EventListener{
    	public void onAccelerometerUpdate(MotionSensor node, MotionReading reading);
    }
    public interface MagnetometerListener extends EventListener{
    	public void onMagnetometerUpdate(MotionSensor node, MotionReading reading);
    }
    
    
    public interface GyroscopeListener extends EventListener{
    	public void onGyroscopeUpdate(MotionSensor node, MotionReading reading);
    }
    /**
     * Last configuration decoded from a command 25 reply. It is null until one arrives, and it is
     * stored for every model, even when its scales are not applied.
     */
    private KoreConfigurationInfo configuration;

    
    
    /**
     * These return the current full-scale values. For models up to 20.0 they change when a
     * configuration reply is processed, so readings decoded before and after that reply use
     * different factors.
     */
    public int getAccScale() {
        return accScale;
    }
    public int getGyroScale() {
        return gyroScale;
    }
    public int getMagXYScale() {
        return magXYScale;
    }
    public int getMagZScale() {
        return magZScale;
    }

    
    
    
    public boolean isAccelStreaming() {
        return isAccelStreaming;
    }
    /**
     * Reports the high-speed transfer flag, not the live accelerometer stream flag that
     * isAccelStreaming returns.
     */
    public boolean isFetchingAccelStreaming() {
		return isFetchingAccelStream;
	}
    public boolean isGyroStreaming() {
        return isGyroStreaming;
    }
    public boolean isMagStreaming() {
        return isMagStreaming;
    }
    /**
     * True when any of the three sensors was last asked to stream. Both setStreamMode overloads
     * and incrementTimeStamp use it to decide whether the stream clock is kept.
     */
    public boolean isStreaming() {
        return isMagStreaming || isAccelStreaming || isGyroStreaming;
    }

    /**
     * Package-private, so only code in this package, such as processStatusKoreConf, replaces the
     * stored configuration.
     */
    void setKoreConfigurationInfo(KoreConfigurationInfo config) {
        this.configuration = config;
    }

    /**
     * Returns null until a command 25 reply has been decoded.
     */
    public KoreConfigurationInfo getKoreConfigurationInfo() {
        return configuration;
    }
    
    

    /**
     * A model above 20.9 gets accScale 16, and a model above 20.0 up to 20.9 gets 8; both get
     * gyroscope 2000 and magnetometer 1100/980. So 20.5 yields 8 and 21.0 yields 16. For 20.0 or
     * below the scales stay 0 and a configuration request is sent at once, so the reply must be
     * processed before readings carry useful values. controller is assigned before that request is
     * sent.
     */
    MotionSensor(String serialNumber, CommunicationController controller, byte packetVersion, float model) {
        super(NodeEnums.ModuleLocation.Motion, serialNumber, NodeEnums.ModuleType.MOTION, NodeEnums.ModuleSubType.NONE, packetVersion);
        setVersion(packetVersion);
        this.controller = controller;
        this.model = model;
        if(model > 20.0f){
                    if(model > 20.9f){
                                this.accScale = 16;
                    }else{
                                this.accScale = 8;
                    }
                    this.gyroScale = 2000;
                    this.magXYScale = 1100;
                    this.magZScale = 980;
        }else{
        	requestKoreConfiguration();
        }
    }
    
    /**
     * Applies the same scale selection as the other constructor, but passes -1 as the packet
     * version to the superclass and does not call setVersion.
     */
    MotionSensor(String serialNumber, CommunicationController controller, float model){
    	super(NodeEnums.ModuleLocation.Motion, serialNumber, NodeEnums.ModuleType.MOTION, NodeEnums.ModuleSubType.NONE,(byte) -1);
    	this.controller = controller;
    	 this.model = model;
         if(model > 20.0f){
                     if(model > 20.9f){
                                 this.accScale = 16;
                     }else{
                                 this.accScale = 8;
                     }
                     this.gyroScale = 2000;
                     this.magXYScale = 1100;
                     this.magZScale = 980;
         }else{
         	requestKoreConfiguration();
         }
    }
    

    /**
     * Sends a sample period and packets-per-event of 0 and, through the five-argument overload,
     * turns timestamps on.
     */
    public void setStreamMode(boolean accel, boolean gyro, boolean mag) {
        this.setStreamMode(accel, gyro, mag, 0, 0);
    }
    
    /**
     * The checks run in order, so 175 fails the multiple-of-50 check, while 1050 passes it and
     * then fails the range check. A valid call such as (200, true, false) sends $HSAC,1,200,1,0$
     * and stores 200 for timing the readings of the later transfer.
     */
    public void startHighSpeedAccelerometer(int samplingFreq, boolean startTrig, boolean stopTrig){
    	if((samplingFreq%50) != 0){
                    throw new IllegalArgumentException("Frequency must be a multiple of 50");
    	}
    	if(samplingFreq < 150 || samplingFreq >1000){
                    throw new IllegalArgumentException("Frequency must be between 150 - 1000");
    	}
    	
    	this.hsaSamplingFrequency = samplingFreq;
    	StringBuilder sb = new StringBuilder();
    	sb.append("$HSAC,1,");
    	sb.append(samplingFreq).append(",");
    	sb.append(startTrig ? "1," : "0,");
    	sb.append(stopTrig ? "1$" : "0$");
    	this.controller.sendString(sb.toString());
    }
    /**
     * Sends the HSAC command with every field 0; the stored sampling frequency is left as it is.
     */
    public void stopHighSpeedAccelerometer(){
    	this.controller.sendString("$HSAC,0,0,0,0$");
    }

    /**
     * Stores the listener before sending the fetch command. The no-argument form below leaves any
     * previously stored listener in place.
     */
    public void fetchHighSpeedAccelerometerCollection(PercentProgressListener listener){
    	this.hsaProgressListener = listener;
    	fetchHighSpeedAccelerometerCollection();
    }
    public void fetchHighSpeedAccelerometerCollection(){
    	this.controller.sendString("$HSACF$");
    }
    
    
    /**
     * The stream flags are updated before anything else. The stream clock is restarted at the
     * current time only when something streams and timestamps are on; otherwise it is cleared, so
     * readings get the wall-clock time. The command carries the three flags, then a fixed 0,0 for
     * sample period and packets per event, then the timestamp flag. For example, (true, false,
     * true, true) sends $KORE,1,0,1,0,0,1$.
     */
    public void setStreamMode(boolean accel, boolean gyro, boolean mag, boolean enableTimeStamp) {
                    
                    //is anything being streamed
                    this.isAccelStreaming = accel;
                    this.isMagStreaming = mag;
                    this.isGyroStreaming = gyro;
                    
                    // If anything is being streamed then maybe we need to enable time stamps
                    if(this.isStreaming()){
                    		
                                //Enable timestamps if enableTimeStamp is true
                                if(enableTimeStamp){
                                            this.sensorTimes[0] = new Date();
                                }else{
                                            this.sensorTimes[0] = null;
                                }
                    }else{
                    		//nothing being streamed then disable timestamps
                            this.sensorTimes[0] = null;
                    }
                    
        // Now actually set the stream mode
        StringBuilder sb = new StringBuilder();
        sb.append("$KORE,");
        sb.append(accel ? "1," : "0,");
        sb.append(gyro ? "1," : "0,");
        sb.append(mag ? "1," : "0,");
        sb.append(enableTimeStamp ? "0,0,1$" : "0,0,0$");
        
        // The command is sent before BluetoothService.enableStreamingFixCommand is told the new
        // streaming state.
        this.controller.sendString(sb.toString());
        
        //do we need to force the collection of future packets
        BluetoothService.enableStreamingFixCommand(this.isStreaming());

    }
    /**
     * Unlike the four-argument overload, this sends the command first and sets the stream clock
     * afterwards. Values above 0x7FFF (32767) are clamped, so 40000 becomes 32767; negative values
     * pass through unchanged. For example, (true, true, false, 10, 2, false) sends
     * $KORE,1,1,0,10,2,0$ and clears the clock.
     */
    public void setStreamMode(boolean accel, boolean gyro, boolean mag, int samplePeriod, int packetsPerEvent, boolean enableTimeStamp) {
                    //is anything being streamed
                    this.isAccelStreaming = accel;
                    this.isMagStreaming = mag;
                    this.isGyroStreaming = gyro;

        //Clamp params to the largest allowed value
        samplePeriod = samplePeriod > 0x7FFF ? 0x7FFF : samplePeriod;
        packetsPerEvent = packetsPerEvent > 0x7FFF ? 0x7FFF : packetsPerEvent;

        // Now actually set the stream mode
        StringBuilder sb = new StringBuilder();
        sb.append("$KORE,");
        sb.append(accel ? "1," : "0,");
        sb.append(gyro ? "1," : "0,");
        sb.append(mag ? "1," : "0,");
        sb.append(samplePeriod + "," + packetsPerEvent);
        sb.append(enableTimeStamp ? ",1$" : ",0$");
        
        this.controller.sendString(sb.toString());
        
        // Same clock rule as the four-argument overload: restarted only when streaming with
        // timestamps, cleared otherwise.
        if(this.isStreaming()){
        	if(enableTimeStamp){
                                this.sensorTimes[0] = new Date();
                    }else{
                                this.sensorTimes[0] = null;
                    }
        }else{
                   this.sensorTimes[0] = null;
        }
        
        //do we need to force the collection of future packets
        BluetoothService.enableStreamingFixCommand(this.isStreaming());

       
    }
    /**
     * Defaults to timestamps enabled.
     */
    public void setStreamMode(boolean accel, boolean gyro, boolean mag, int samplePeriod, int packetsPerEvent) {
                this.setStreamMode(accel, gyro, mag, samplePeriod, packetsPerEvent, true);
    }

    /**
     * Applies one flag to all three sensors. stopSensor calls this with false, false.
     */
    public void setStreamMode(boolean stream, boolean enableTimeStamp) {
        this.setStreamMode(stream, stream, stream, enableTimeStamp);
    }

    /**
     * Sent from the constructor for models up to 20.0. The reply is decoded by
     * processStatusKoreConf when it arrives as command 25 with a 10-byte payload.
     */
    public void requestKoreConfiguration() {
        this.controller.sendString("$KORECONF$");
    }

    /**
     * Both calibration requests use KORECAL, with 3 for the magnetometer and 2 for the gyroscope.
     */
    public void requestMagnetometerCalibration() {
        this.controller.sendString("$KORECAL,3$");
    }

    public void requestGyroscopeCalibration() {
        this.controller.sendString("$KORECAL,2$");
    }

    /**
     * The four branches cover every combination of the two flags, so exactly one AHRS command is
     * sent per call. The first field is 0 to disable, 1 for yaw-pitch-roll, 2 for quaternion and 3
     * for both, and the second field is 1 whenever any output is on.
     */
    public void setOrientationStreamMode(boolean ypr, boolean quat) {
        StringBuilder sb = new StringBuilder();
        sb.append("$AHRS,");
        if (!ypr && !quat) {
            // Disable AHRS
            sb.append("0,0,0$");
            this.controller.sendString(sb.toString());
        } else if (ypr && quat) {
            // Enable both quat and ypr
            sb.append("3,1,0$");
            this.controller.sendString(sb.toString());
        } else if (quat) {
            // Enable quat
            sb.append("2,1,0$");
            this.controller.sendString(sb.toString());
        } else if (ypr) {
            // Enable YPR
            sb.append("1,1,0$");
            this.controller.sendString(sb.toString());
        }
    }

    /**
     * Turns all three sensors on with timestamps through the four-argument overload, which starts
     * the stream clock at the current time.
     */
    public void startSensor() {
        this.setStreamMode(true, true, true, true);
    }

    /**
     * Reads three big-endian signed shorts at offsets 0, 2 and 4 and maps each onto the gyroScale
     * range. For example, a raw 16384 with gyroScale 2000 gives about 1000.03, and -32768 gives
     * about -2000.06.
     */
    protected void processGyroReading(byte[] data, int startIndex) {
                            
            short gyrox = ByteUtilities.byteArrayToShortBE(data, startIndex);
            short gyroy = ByteUtilities.byteArrayToShortBE(data, startIndex + 2);
            short gyroz = ByteUtilities.byteArrayToShortBE(data, startIndex + 4);

            float x = gyrox / 32767f * gyroScale;
            float y = gyroy / 32767f * gyroScale;
            float z = gyroz / 32767f * gyroScale;

            MotionReading<Double> reading = null;
            // Without a stream clock the reading gets the current time and a last argument of 0.
            // With a clock it gets the clock value and 2, so every reading decoded from one timed
            // packet shares the same time.
            if(sensorTimes[0] == null){
            	reading = new PreciseMotionReading(new Date(), x, y, z, 0);
            }else{
            	reading = new PreciseMotionReading(sensorTimes[0], x, y, z, 2);
            }
      
            DefaultNotifier.instance().dispatchGyroscopeReading(this, reading);
    }

    /**
     * Scales the same way as the gyroscope but uses accScale; with accScale 8, a raw 4096 gives
     * about 1.0.
     */
    protected void processAccelReading(byte[] data, int startIndex) {

            short accx = ByteUtilities.byteArrayToShortBE(data, startIndex);
            short accy = ByteUtilities.byteArrayToShortBE(data, startIndex + 2);
            short accz = ByteUtilities.byteArrayToShortBE(data, startIndex + 4);

            float x = accx / 32767f * accScale;
            float y = accy / 32767f * accScale;
            float z = accz / 32767f * accScale;

            MotionReading<Double> reading = null;
              // A set hsaStartTime means a high-speed collection has started, and it takes
              // priority over the stream clock. Each reading is offset by wave periods plus
              // currentReadingIndex times waveCount periods, with a period of 1000 /
              // hsaSamplingFrequency ms. At 200 Hz (5 ms), wave 1, waveCount 4 and index 3, the
              // offset is 5 + 3 * 4 * 5 = 65 ms and the index then becomes 4. The cast truncates
              // the sum to whole milliseconds.
              if(this.hsaStartTime != null){
                	  long offset = (long) ((this.wave * ((1/(double) this.hsaSamplingFrequency) * 1000)) + (this.currentReadingIndex++ * this.waveCount * ((1/(double) this.hsaSamplingFrequency) * 1000)));
                	  reading = new PreciseMotionReading(new Date(this.hsaStartTime.getTime() + offset), x, y, z, 0);
              }else if(sensorTimes[0] == null){
            	  reading = new PreciseMotionReading(new Date(), x, y, z, 0);
              }else{
            	  reading = new PreciseMotionReading(sensorTimes[0], x, y, z, 2);
              }

            DefaultNotifier.instance().dispatchAccelReading(this,reading);
    }

    /**
     * Divides each raw sample by its scale instead of scaling against 32767. With magXYScale 1100
     * a raw x of 550 gives 0.5, and z uses magZScale. Timestamps follow the same rule as gyroscope
     * readings.
     */
    protected void processMagReading(byte[] data, int startIndex) {

            short magx = ByteUtilities.byteArrayToShortBE(data, startIndex);
            short magy = ByteUtilities.byteArrayToShortBE(data, startIndex + 2);
            short magz = ByteUtilities.byteArrayToShortBE(data, startIndex + 4);

            float x = (float) magx / magXYScale;
            float y = (float) magy / magXYScale;
            float z = (float) magz / magZScale;

            MotionReading<Double> reading = null;
            if(sensorTimes[0] == null){
            	 reading = new PreciseMotionReading(new Date(), x, y, z, 0);
            }else{
            	 reading = new PreciseMotionReading(sensorTimes[0], x, y, z, 2);
            }
            
            
            DefaultNotifier.instance().dispatchMagnetometerReading(this, reading);
    }

    /**
     * Reads three little-endian floats at offsets 0, 4 and 8 in yaw, pitch, roll order. The
     * reading always gets the current time, regardless of the stream clock.
     */
    protected void processYPRReading(byte[] data, int startIndex) {

            float y = ByteUtilities.byteArrayToFloatLE(data, startIndex + 0);
            float p = ByteUtilities.byteArrayToFloatLE(data, startIndex + 4);
            float r = ByteUtilities.byteArrayToFloatLE(data, startIndex + 8);
            VTYPRReading reading = new VTYPRReading(new Date(), y, p, r,0);
            DefaultNotifier.instance().dispatchYPRreading(this, reading);
    }


    /**
     * The payload puts the scalar part first and then x, y, z, while VTQuatReading takes x, y, z
     * before s, so the arguments are reordered here. Like yaw-pitch-roll, it always gets the
     * current time.
     */
    protected void processQuatReading(byte[] data, int startIndex) {

            float s = ByteUtilities.byteArrayToFloatLE(data, startIndex + 0);
            float x = ByteUtilities.byteArrayToFloatLE(data, startIndex + 4);
            float y = ByteUtilities.byteArrayToFloatLE(data, startIndex + 8);
            float z = ByteUtilities.byteArrayToFloatLE(data, startIndex + 12);

            VTQuatReading reading = new VTQuatReading(new Date(), x, y, z, s, 0);

            DefaultNotifier.instance().dispatchORIDidUpdate(this, reading);
    }

 
    /**
     * Decodes a 10-byte configuration reply into its three parts, updates the scales only for
     * models up to 20.0, and then stores the configuration.
     */
    protected void processStatusKoreConf(byte[] data, int startIndex) {

            int byteIndex = 0;
            
            // Java evaluates arguments left to right, so the byteIndex++ sequence hands bytes 0-3 to
            // the accelerometer, 4-7 to the gyroscope and 8-9 to the magnetometer. Reordering
            // these three lines changes which bytes each part gets.
            KoreConfigurationInfo.Accelerometer accelerometer = new KoreConfigurationInfo.Accelerometer(data[startIndex + byteIndex++], data[startIndex + byteIndex++], data[startIndex + byteIndex++], data[startIndex + byteIndex++]);      
            KoreConfigurationInfo.Gyroscope gyroscope = new KoreConfigurationInfo.Gyroscope(data[startIndex + byteIndex++], data[startIndex + byteIndex++], data[startIndex + byteIndex++], data[startIndex + byteIndex++]);
            KoreConfigurationInfo.Magnetometer magnetometer = new KoreConfigurationInfo.Magnetometer(data[startIndex + byteIndex++], data[startIndex + byteIndex++]);


            // Only models up to 20.0 take scales from this reply; models above 20.0 keep the fixed
            // scales set in the constructor. The configuration itself is stored for every model.
            if(this.model <= 20.0f){
                        // Code 0 gives 2 and code 1 gives 4; any other code, including unexpected
                        // ones, selects 8.
                        switch (accelerometer.Scale) {
                                    case 0:
                                    {
                                                this.accScale = 2;
                                                break;
                                    }

                                    case 1:
                                    {
                                                this.accScale = 4;
                                                break;
                                    }

                                    default:
                                    {
                                                this.accScale = 8;
                                                break;
                                    }
                        }

                        // Codes 2 and 3 both select 2000. Any other code keeps the previous
                        // gyroScale, which is still 0 if no earlier reply set it.
                        switch (gyroscope.Scale) {
                                    case 0:
                                    {
                                                this.gyroScale = 250;
                                                break;
                                    }

                                    case 1:
                                    {
                                                this.gyroScale = 500;
                                                break;
                                    }

                                    case 2:
                                    case 3:
                                    {
                                                this.gyroScale = 2000;
                                                break;
                                    }

                                    default:
                                    {
                                                break;
                                    }
                        }

                        // Gains 1 through 7 select ever smaller divisors, so a larger gain turns
                        // the same raw count into a larger value. Gain 1 matches the fixed pair
                        // used for models above 20.0, and any other gain keeps the previous pair.
                        switch (magnetometer.Gain) {
                                    case 1:
                                    {
                                                this.magXYScale = 1100;
                                                this.magZScale = 980;
                                                break;
                                    }

                                    case 2:
                                    {
                                                this.magXYScale = 855;
                                                this.magZScale = 760;
                                                break;
                                    }

                                    case 3:
                                    {
                                                this.magXYScale = 670;
                                                this.magZScale = 600;
                                                break;
                                    }

                                    case 4:
                                    {
                                                this.magXYScale = 450;
                                                this.magZScale = 400;
                                                break;
                                    }

                                    case 5:
                                    {
                                                this.magXYScale = 400;
                                                this.magZScale = 355;
                                                break;
                                    }

                                    case 6:
                                    {
                                                this.magXYScale = 330;
                                                this.magZScale = 295;
                                                break;
                                    }

                                    case 7:
                                    {
                                                this.magXYScale = 230;
                                                this.magZScale = 205;
                                                break;
                                    }

                                    default:
                                    {
                                                break;
                                    }
                        }
            }
            // Stored after the scales are updated, whether or not the model used them.
            this.setKoreConfigurationInfo(new KoreConfigurationInfo(accelerometer, gyroscope, magnetometer));
    }

    /**
     * Returns false only when a known command's payload length does not match its expected size;
     * an unknown command is ignored and still returns true. Command numbers act as bit sets (1
     * accel, 2 gyro, 4 mag), with 8 added for the timed variants. Samples appear in accel, gyro,
     * mag order at 6 bytes each, so offsets depend on which sensors are present: in command 5 the
     * magnetometer sits at offset 6 because the gyroscope is absent.
     */
    @Override
    public boolean processData(byte cmd, byte[] data, int startIndex, int dataLength) {
            boolean incompleteCommand = false;
            switch (cmd) {
                    case 2: // gyro
                    {
                                if (dataLength == 6) {
                                            processGyroReading(data, startIndex);
                                } else {
                                            incompleteCommand = true;
                                }
                                break;
                    }
                    case 1: // accel
                    {
                                if (dataLength == 6) {
                                            processAccelReading(data, startIndex);
                                } else {
                                            incompleteCommand = true;
                                }
                                break;
                    }
                    case 4: // mag
                    {
                                if (dataLength == 6) {
                                            processMagReading(data, startIndex);
                                } else {
                                            incompleteCommand = true;
                                }
                                break;
                    }
                    case 3: // accel + gyro
                    {
                                if (dataLength == 12) {
                                            processAccelReading(data, startIndex);
                                            processGyroReading(data, startIndex + 6);
                                } else {// bad size
                                            incompleteCommand = true;
                                }
                                break;
                    }
                    case 5: // accel + mag
                    {
                                if (dataLength == 12) {
                                            processAccelReading(data, startIndex);
                                            processMagReading(data, startIndex + 6);
                                } else {// bad size
                                            incompleteCommand = true;
                                }
                                break;
                    }
                    case 6: // gyro + mag
                    {
                                if (dataLength == 12) {
                                            processGyroReading(data, startIndex);
                                            processMagReading(data, startIndex + 6);
                                } else {// bad size
                                            incompleteCommand = true;
                                }
                                break;
                    }
                    case 7: // accel + gyro + mag
                    {
                                if (dataLength == 18) {
                                            processAccelReading(data, startIndex);
                                            processGyroReading(data, startIndex + 6);
                                            processMagReading(data, startIndex + 12);
                                } else {// bad size
                                            incompleteCommand = true;
                                }
                                break;
                    }
                    case 10:{ // timed gyro
                    	if(dataLength == 8){
                    		// The last two bytes of the payload carry the elapsed time (8 = 6
                    		// sample bytes + 2), read from index startIndex + dataLength - 2.
                    		// The clock is advanced before the readings are built so they carry
                    		// the new time.
                    		this.incrementTimeStamp(data, startIndex + dataLength-2);
                    		this.processGyroReading(data, startIndex);
                    	}else{
                    		incompleteCommand = true;
                    	}
                    	break;                    	
                    }
                    case 9:{ // timed accel
                    	if(dataLength == 8){
                    		this.incrementTimeStamp(data, startIndex + dataLength-2);
                    		this.processAccelReading(data, startIndex);                    		
                    	}else{
                    		incompleteCommand = true;  
                    	}
                    	break;
            }
            case 12:{ // timed mag
                    if(dataLength == 8){
                                    this.incrementTimeStamp(data, startIndex + dataLength-2);
                                    this.processMagReading(data, startIndex);                           
                    }else{
                                    incompleteCommand = true;  
                    }
                    break;
            }
                    // 14 bytes: 12 sample bytes, then the 2-byte elapsed time at offset 12.
                    case 11:{ // timed accel + gyro
                    	if(dataLength == 14){
                    		this.incrementTimeStamp(data, startIndex + dataLength-2);
                    		processAccelReading(data, startIndex);
                    		processGyroReading(data, startIndex + 6);
                    	}else{
                    		incompleteCommand = true;
                    	}
                    	break;
                    }
                    case 13:{ // timed accel + mag
                                if(dataLength == 14){
                                                this.incrementTimeStamp(data, startIndex + dataLength-2);
                                                processAccelReading(data, startIndex);
                                                processMagReading(data, startIndex + 6);
                                }else{
                                                incompleteCommand = true;
                                }
                                break;
                    }
            case 14:{ // timed gyro + mag
                    if(dataLength == 14){
                                    this.incrementTimeStamp(data, startIndex + dataLength-2);
                                    processGyroReading(data, startIndex);
                                    processMagReading(data, startIndex + 6);
                    }else{
                                    incompleteCommand = true;
                    }
                    break;
            }
                    // 20 bytes: 18 sample bytes, then the 2-byte elapsed time at offset 18.
                    case 15:{ // timed accel + gyro + mag
                    	if(dataLength == 20){
                    		this.incrementTimeStamp(data, startIndex + dataLength-2);
                    		processAccelReading(data, startIndex);
                    		processGyroReading(data, startIndex + 6);
                    		processMagReading(data, startIndex + 12);
                    	}else{
                    		incompleteCommand = true;
                    	}
                    	break;
                    }
                    // A 2-byte motion event code, decoded by processKoreEvent.
                    case 16:{ // kore motion event
                    	if(dataLength == 2){
                    		this.processKoreEvent(data, startIndex);
                    	}else{
                    		incompleteCommand = true;
                    	}
                    	break;
                    }case 30: // ypr
                    {
                                // processYPRReading reads its three floats from the first 12 bytes
                                // of this 14-byte payload.
                                if (dataLength == 14) {
                                            this.processYPRReading(data, startIndex);
                                } else {
                                            incompleteCommand = true;
                                }

                                break;
                    }
                    case 25: // kore configuration status
                    {
                                // 10 bytes: 4 for the accelerometer, 4 for the gyroscope and 2 for
                                // the magnetometer, matching the split in processStatusKoreConf.
                                if (dataLength == 10) {
                                            processStatusKoreConf(data, startIndex);
                                } else {
                                            incompleteCommand = true;
                                }
                                
                                break;
                    }
                    case 45: // quaternion
                    {
                                // processQuatReading reads its four floats from the first 16 bytes
                                // of this 18-byte payload.
                                if(dataLength == 18){
                                          this.processQuatReading(data, startIndex);
                                }else{
                                          incompleteCommand = true;
                                }
                                break;
                    }
                    
            }
            return !incompleteCommand;
    }
    
    
    /**
     * Called when a high-speed transfer begins. It stores the timing spacing and restarts the
     * reading index at 0, so the first reading is offset by wave periods only. It then sets the
     * fetching flag and announces HIGH_SPEED_TRANSMISSION_START.
     */
    void setHighSpeedAccelerometerCollectionConfig(int duration, int wave, int waveCount){
    	this.wave = wave;
        this.waveCount = waveCount;
        this.currentReadingIndex = 0;
        this.isFetchingAccelStream = true;
        DefaultNotifier.instance().dispatchMotionEventUpdate(this, EventCode.HIGH_SPEED_TRANSMISSION_START);

    }
    
    /**
     * Reads a big-endian 16-bit code: 0 ends a collection, 1 starts one and records hsaStartTime,
     * and 2 marks the data ready; any other value is only logged. Setting hsaStartTime here is
     * what switches processAccelReading to high-speed timing.
     */
    void processHSAEvent(byte[] data, int startIndex){
    	int code = ByteUtilities.byteArrayToCharBE(data, startIndex);
    	EventCode event = null;
    	if(code == 0){
    		event = EventCode.HIGH_SPEED_COLLECTION_END;	
    		hsaEndTime = new Date();     		
    	}else if(code == 1){
    		event = EventCode.HIGH_SPEED_COLLECTION_START;
    		hsaStartTime = new Date();
    	}else if(code == 2){
    		event = EventCode.HIGH_SPEED_COLLECTION_READY;
    	}
    	if(event == null){
    		Log.d("Node.Android.Framework", "Invalid HSA Event Code");
    	}else{
    		DefaultNotifier.instance().dispatchMotionEventUpdate(this, event);
    	}
    }
    
    /**
     * Resets the high-speed fields to -1 or null, so later accelerometer readings fall back to the
     * stream clock or the current time, and then announces HIGH_SPEED_TRANSMISSION_COMPLETE.
     */
    void processHSATXComplete(){
    	
		this.isFetchingAccelStream = false;
		this.waveCount = -1;
		this.wave = -1;
		this.hsaSamplingFrequency = -1;
		this.hsaStartTime = null;
		this.hsaEndTime = null;
		
		DefaultNotifier.instance().dispatchMotionEventUpdate(this, EventCode.HIGH_SPEED_TRANSMISSION_COMPLETE   );
    }
    
    /**
     * Code 0 maps to NO_MOTION_DETECTED and 1 to MOTION_DETECTED; any other value is logged and
     * not dispatched.
     */
    private void processKoreEvent(byte[] data, int startIndex){
    	int code = ByteUtilities.byteArrayToCharBE(data,startIndex);
    	EventCode eventCode = null;
    	if(code == 0){
    		eventCode = EventCode.NO_MOTION_DETECTED;
    	}else if(code == 1){
    		eventCode = EventCode.MOTION_DETECTED;
    	}
    	if(eventCode == null){
    		Log.d("Node.Android.Framework", "Invalid Kore Motion Event Code");
    	}else{
    		DefaultNotifier.instance().dispatchMotionEventUpdate(this, eventCode);
    	}
    }
    /**
     * These codes are passed to dispatchMotionEventUpdate. The high-speed ones come from
     * processHSAEvent, setHighSpeedAccelerometerCollectionConfig and processHSATXComplete; the
     * motion ones come from processKoreEvent.
     */
    public enum EventCode {
    	NO_MOTION_DETECTED, MOTION_DETECTED, HIGH_SPEED_COLLECTION_START, HIGH_SPEED_COLLECTION_END, HIGH_SPEED_TRANSMISSION_COMPLETE, HIGH_SPEED_COLLECTION_READY, HIGH_SPEED_TRANSMISSION_START
    }

    public interface MotionEventListener extends EventListener{
    	public void onMotionEventUpdate(MotionSensor node, EventCode code);
    }
    /**
     * Extends AccelerometerListener, so an implementation must also handle onAccelerometerUpdate
     * alongside the integer event codes.
     */
    public interface HighSpeedAccelerometerListener extends EventListener, AccelerometerListener{
    	public void onEventCodeUpdated(MotionSensor node, int code);
    }

	/**
	 * Reads a signed little-endian 16-bit elapsed time and adds it to the clock's millisecond
	 * value, but only while something streams and the clock exists. With the clock at T and a
	 * value of 20, the clock becomes T + 20 ms. A new Date replaces the old one, so readings built
	 * earlier keep their own time.
	 */
	void incrementTimeStamp(byte[] data, int startIndex) {
    	int eTime = ByteUtilities.byteArrayToShortLE(data, startIndex);
    	if(this.isStreaming()){
    		if(this.sensorTimes[0] != null) {
    			long incTime = this.sensorTimes[0].getTime() + eTime;
    			this.sensorTimes[0] = new Date(incTime);
    		}
    	}
    	
	}

    /**
     * Sends the stream command with all sensors off. This also clears the stream clock and reports
     * no streaming to BluetoothService.
     */
    public void stopSensor() {
        this.setStreamMode(false, false);

    }
}
