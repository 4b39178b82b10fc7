package com.welnemex.framework.node;

import android.util.Log;

import com.welnemex.ByteUtilities;
import com.welnemex.CollectionUtility;
import com.welnemex.framework.dispatcher.DefaultNotifier;
import com.welnemex.framework.node.enums.NodeEnums;
import com.welnemex.framework.node.interfaces.CommunicationController;
import com.welnemex.framework.node.reading.ColorSense;
import com.welnemex.framework.node.reading.VTRGBCReading;
import com.welnemex.framework.web.chroma.CalibrationItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ChromaDevice devices handle command and data distribution for Chroma
 * devices in the node.
 *
 */
public class ChromaDevice extends BaseSensor {
    private final CommunicationController controller;
    private int batch;
	private Integer realBatchId;
	protected double[] whitePointRatio = new double[3];
    private int[] refWhiteReadings = new int[3];

    /* use to ensure critical sections are blocked out
     *
     * atomic boolean does all of that for us
     */
    protected final AtomicBoolean requestingWhitePointCalibration;
    protected final AtomicBoolean useWhitePointRatio;

	private final static int CALIBRATION_SET_SIZE_FROM_CRYPTO = 512;
	private final List<CalibrationItem> mCalibrationItems;
	private CalibrationItem mWhitePoint;
	private CalibrationItem mBlackPoint;

    /**
     * Maps to codes 0 to 5, and any other subtype gives 0xF. GetSubModuleTypeFromVersion takes a
     * float model, not this byte.
     */
    static byte GetVersionFromSubType(NodeEnums.ModuleSubType subType) {
        byte version;
        switch (subType) {
            case Chroma10:
                version = 0;
                break;
            case Chroma11:
                version = 1;
                break;
            case Chroma12:
                version = 2;
                break;
	        case Chroma13:
		        version = 3;
		        break;
            case Chroma20:
                version = 4;
                break;
	        case Chroma21:
		        version = 5;
                break;
            default:
                version = 0xF;
                break;
        }
        return version;
    }

    /**
     * Exact float equality works only for the same literals getModel returns. Anything else falls
     * back to Chroma10.
     */
    static NodeEnums.ModuleSubType GetSubModuleTypeFromVersion(float model) {

        if(model == 1.0f)
            return NodeEnums.ModuleSubType.Chroma10;
        else if(model == 1.1f)
            return NodeEnums.ModuleSubType.Chroma11;
        else if(model == 1.2f)
            return NodeEnums.ModuleSubType.Chroma12;
	    else if(model == 1.3f)
		    return NodeEnums.ModuleSubType.Chroma13;
        else if(model == 2.0f)
		    return NodeEnums.ModuleSubType.Chroma20;
		else if(model == 2.1f)
		    return NodeEnums.ModuleSubType.Chroma21;
		else
            return NodeEnums.ModuleSubType.Chroma10;
    }

    /**
     * White and black points are taken from the end of the calibration list, depending on model.
     * Models 1.1 and up need at least two items, or get() throws IndexOutOfBoundsException.
     */
    ChromaDevice(CommunicationController controller, BaseSensor chroma, int batch, ByteBuffer calibrationBytes) {
        super(chroma.getConnectedPort(), chroma.getSerialNumber(), NodeEnums.ModuleType.CHROMA, chroma.getSubtype(), chroma.getVersion());
        this.controller = controller;

		this.batch = batch;
		this.realBatchId = null;

        this.requestingWhitePointCalibration = new AtomicBoolean(false);
        this.useWhitePointRatio = new AtomicBoolean(false);
	    this.mCalibrationItems = transformToCalibrationSet(calibrationBytes);

	    if (getModel() == 1.0f) {
		    //No cal calue for white point
		    mWhitePoint = new CalibrationItem(0, 0, 0);
		    //No cal calue for black point, light, or color temp
		    mBlackPoint = new CalibrationItem(0, 0, 0);
	    } else if (getModel() == 1.1f || getModel() == 1.2f || getModel() == 1.3f) {
		    //White Point
		    mWhitePoint = mCalibrationItems.get(mCalibrationItems.size() - 2);
		    //No cal calue for black point, light, or color temp
		    mBlackPoint = new CalibrationItem(0, 0, 0);
	    } else if (getModel() == 2.0f || getModel() == 2.1f) {
		    //NOTE: On 2.x White point is located second to last and black point is last
		    //White Point
		    mWhitePoint = mCalibrationItems.get(mCalibrationItems.size() - 2);
		    //Black Point
		    mBlackPoint = mCalibrationItems.get(mCalibrationItems.size() - 1);
	    }
    }

	/**
	 * The list is stored as passed, without a copy.
	 */
	ChromaDevice(CommunicationController controller, NodeEnums.ModuleLocation port, String serialNumber,
			NodeEnums.ModuleSubType subtype, byte version, int batch, List<CalibrationItem> calibrationItems) {
		super(port, serialNumber, NodeEnums.ModuleType.CHROMA, subtype, version);

		this.controller = controller;
		this.mCalibrationItems = calibrationItems;
		this.batch = batch;
		this.realBatchId = null;
        this.requestingWhitePointCalibration = new AtomicBoolean(false);
        this.useWhitePointRatio = new AtomicBoolean(false);

		if (getModel() == 1.0f) {
			//No cal calue for white point
			mWhitePoint = new CalibrationItem(0, 0, 0);
			//No cal calue for black point, light, or color temp
			mBlackPoint = new CalibrationItem(0, 0, 0);
		} else if (getModel() == 1.1f || getModel() == 1.2f || getModel() == 1.3f) {
			//White Point
			mWhitePoint = calibrationItems.get(calibrationItems.size() - 2);
			//No cal calue for black point, light, or color temp
			mBlackPoint = new CalibrationItem(0, 0, 0);
		} else if (getModel() == 2.0f || getModel() == 2.1f) {
			//NOTE: On 2.x White point is located second to last and black point is last
			//White Point
			mWhitePoint = calibrationItems.get(calibrationItems.size() - 2);
			//Black Point
			mBlackPoint = calibrationItems.get(calibrationItems.size() - 1);
		}
	}

    /**
     * This device has no controller, so send() drops every command. The port is fixed to PortA.
     */
    public ChromaDevice(String serial, float model, int batch, byte[] calibrationBytes) {
	    super(NodeEnums.ModuleLocation.PortA, serial, NodeEnums.ModuleType.CHROMA, GetSubModuleTypeFromVersion(model) );
        this.batch = batch;
	    this.realBatchId = null;
	    // The buffer is set to little-endian so that each 16-bit value decodes in wire order.
	    this.mCalibrationItems = transformToCalibrationSet(ByteBuffer.wrap(calibrationBytes).order(ByteOrder.LITTLE_ENDIAN));
	    this.controller = null;

        this.requestingWhitePointCalibration = new AtomicBoolean(false);
        this.useWhitePointRatio = new AtomicBoolean(false);

	    if (getModel() == 1.0f) {
		    //No cal calue for white point
		    mWhitePoint = new CalibrationItem(0, 0, 0);
		    //No cal calue for black point, light, or color temp
		    mBlackPoint = new CalibrationItem(0, 0, 0);
	    } else if (getModel() == 1.1f || getModel() == 1.2f || getModel() == 1.3f) {
		    //White Point
		    mWhitePoint = mCalibrationItems.get(mCalibrationItems.size() - 2);
		    //No cal calue for black point, light, or color temp
		    mBlackPoint = new CalibrationItem(0, 0, 0);
	    } else if (getModel() == 2.0f || getModel() == 2.1f) {
		    //NOTE: On 2.x White point is located second to last and black point is last
		    //White Point
		    mWhitePoint = mCalibrationItems.get(mCalibrationItems.size() - 2);
		    //Black Point
		    mBlackPoint = mCalibrationItems.get(mCalibrationItems.size() - 1);
	    }
    }

	/**
	 * Each item is 6 bytes: three unsigned 16-bit values, red, green and blue, read in the
	 * buffer's byte order. Reading starts at position 0 and stops when fewer than 6 bytes remain
	 * before capacity, so 512 bytes give 85 items with 2 bytes ignored, and an empty buffer gives
	 * an empty list. The caller's buffer position is moved.
	 */
	private static ArrayList<CalibrationItem> transformToCalibrationSet(ByteBuffer calDataRef) {
		ArrayList<CalibrationItem> calibrationList = new ArrayList<CalibrationItem>();
		calDataRef.position(0);
		while (calDataRef.position() <= calDataRef.capacity() - 6) {
			char redSense = calDataRef.getChar();
			char greenSense = calDataRef.getChar();
			char blueSense = calDataRef.getChar();
			CalibrationItem item = new CalibrationItem(redSense, greenSense, blueSense);
			calibrationList.add(item);
		}
		return calibrationList;
	}

	public int getBatch() {
		return batch;
	}

	public List<CalibrationItem> getCalibrationList() {
		return CollectionUtility.Copy(mCalibrationItems);
	}

	@Deprecated
	public ByteBuffer getCalibrationSet() {
		// Little-endian from the first put, as readers such as Chroma10Reading take it.
		ByteBuffer bb = ByteBuffer.allocate(mCalibrationItems.size() * 6).order(ByteOrder.LITTLE_ENDIAN);
		for(CalibrationItem calibrationItem : mCalibrationItems) {
			bb.putChar((char) calibrationItem.getRedSense().intValue());
			bb.putChar((char) calibrationItem.getGreenSense().intValue());
			bb.putChar((char) calibrationItem.getBlueSense().intValue());
		}
		bb.position(0);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb;
	}

	public interface ChromaCalibrationResult {
		/**
		 * Invoked when the white point calibration is completed and cal is received
		 * @param device the chroma device performing the calibration
		 * @param success did the white point calibrate
		 */
		void onWhitePointCalComplete(ChromaDevice device, boolean success);
	}

	public interface ChromaListener extends ChromaCalibrationResult, EventListener{
		/**
		 * Invoked when a new temperature reading arrives from the node
		 * @param chroma The device which emitted the reading
		 * @param temperature the temperature of the control board in celsius
		 */
		void onChromaTemperatureReading(ChromaDevice chroma, Float temperature);

		/**
		 * Invoked when a color reading arrives from the node
		 * @param chroma The device which emitted the read event
		 * @param reading The reading object which was emitted
		 */
		void onChromaReadingReceived(ChromaDevice chroma, VTRGBCReading reading);

	}

    public String getChromaSerial() {
		return getSerialNumber();
	}

    /**
     * Perform a white point calibration with red, green, and blue as the sensor values.
     * @param red
     * @param green
     * @param blue
     */
    private void requestWhitePointCal(int red, int green, int blue) {
        //INVALID RESULT!
        if (red == 0 || green == 0 || blue == 0) {
            // A zero channel cannot form a ratio. Both flags are cleared so later readings stay
            // raw, and listeners get a failure event.
            requestingWhitePointCalibration.set(false);
            useWhitePointRatio.set(false);
	        DefaultNotifier.instance().dispatchChromaDidCompleteWithWhitePointCal(this, false);
            return;
        }

        //Cal Process Step 2 of 2
        if (requestingWhitePointCalibration.get()) {
            refWhiteReadings[0] = red;
            refWhiteReadings[1] = green;
            refWhiteReadings[2] = blue;

            final double[] whitePointValues = mWhitePoint.toArray();

            //Calculate the whitePointRatio
            for (int i = 0; i < 3; i++) {
                // The ratio is calibration white over measured white, per channel; for example,
                // cal red 1000 and measured 800 give 1.25. Any channel outside 0.1 to 2.0 fails
                // the whole calibration. Channels computed before that one are already
                // overwritten, but useWhitePointRatio is cleared, so they are not applied.
                whitePointRatio[i] = whitePointValues[i] / ((float) refWhiteReadings[i]);
                //INVALID RESULT - Cal white and ref white do not match up
                if (whitePointRatio[i] < 0.1 || whitePointRatio[i] > 2.0) {
                    Log.w("NODE.FRAMEWORK", "whitePointRatio calculation was outside of bounds - cal white and ref white measurements doesn't match up");
                    requestingWhitePointCalibration.set(false);
                    useWhitePointRatio.set(false);
	                DefaultNotifier.instance().dispatchChromaDidCompleteWithWhitePointCal(this, false);
                    return;
                }
            }
            useWhitePointRatio.set(true);
            requestingWhitePointCalibration.set(false);

	        DefaultNotifier.instance().dispatchChromaDidCompleteWithWhitePointCal(this, true);
            return;
        }

        //Cal Process Step 1 of 2
        //Request a reading; step 2 runs when it arrives in processChromaReading().
        requestingWhitePointCalibration.set(true);
        requestChromaReading();

    }

    public void requestReadingWithoutBatch(){
	    // realBatchId holds the batch so that the next reading is converted with batch 0.
	    // processChromaReading then restores it.
	    realBatchId = this.batch;
	    requestChromaReading();
    }

    public void requestChromaTemp(boolean newTemp) {
        String cmd;
        if (newTemp) {
            cmd = "$VERAT,1$";
        } else {
            cmd = "$VERAT,0$";
        }
        send(cmd);
    }

    private void send(String cmd) {
    	// Without a controller, commands are silently dropped.
    	if (controller != null) {
    		controller.sendString(cmd);
    	}
    }

    public void requestChromaReading() {
        if (getModel() == 1.0f) {
            requestChromaReadingWithLightLevel(255, 1, 1, 2);
        } else if (getModel() == 1.1f) {
            requestChromaReadingWithLightLevel(255, 3, 0, 120);
        } else if (getModel() == 1.2f) {
            requestChromaReadingWithLightLevel(255, 3, 0, 0);
        } else if (getModel() == 1.3f || getModel() == 2.0f) {
	        requestChromaReadingWithLightLevel(255, 3, 0, 150);
        } else if (getModel() == 2.1f) {
            requestChromaReadingWithLightLevel(255, 3, 0, 205);
        }
    }

    private void requestChromaReadingWithLightLevel(int redLED, int gain, int prescaler, int integrationTime) {
        String cmd = "$VERA,";
        // This builds, for example, "$VERA,255,3,0,150$" for models 1.3 and 2.0.
        cmd += redLED + "," + gain + "," + prescaler + "," + integrationTime + "$";
        send(cmd);
    }

    public void clearWhitePointCal() {
        // Passing zeros takes the invalid-result path on purpose, so clearing also dispatches a
        // failed calibration event to listeners.
        requestWhitePointCal(0, 0, 0);
    }

    public void requestWhitePointCal() {
        // An overlapping request is logged and ignored, and no event is dispatched for it.
        if (requestingWhitePointCalibration.get()) {
            Log.w("NODE.FRAMEWORK", "Cannot RequestWhitePointCal- already calibrating");
            return;
        }
        // Model 1.0 has only a zero white point, so a request can only clear.
        if (getModel() == 1.0f) {
            clearWhitePointCal();
        } else {
            requestWhitePointCal(getWhitePoint());
        }
    }

    private void requestWhitePointCal(CalibrationItem white_point) {
        if (getModel() == 1.0f) {
            clearWhitePointCal();
        } else {
            requestWhitePointCal(white_point.getRedSense().intValue(),white_point.getGreenSense().intValue(), white_point.getBlueSense().intValue());
        }
    }

	/**
	 * Any subtype not listed maps to 1.0f, so every model test in this class matches exactly one
	 * of these literals. The result is a boxed Float: comparing it to a float literal unboxes it,
	 * but comparing two getModel() results with == compares references.
	 */
	public Float getModel() {
		Float model;
		switch (getSubtype()) {
            case Chroma11:
                model = 1.1f;
                break;
            case Chroma12:
                model = 1.2f;
                break;
            case Chroma13:
                model = 1.3f;
                break;
		    case Chroma20:
			    model = 2.0f;
			    break;
		    case Chroma21:
			    model = 2.1f;
			    break;
            case Chroma10:
            default:
                model = 1.0f;
                break;
        }
		return model;
	}

	public CalibrationItem getWhitePoint() {
		return this.mWhitePoint;
	}

    /**
     * Provide implementation to handle the data value
     *
     * @param commandId the command value sent down the line
     * @param data contains bytes aligned in little endian order
     * @param offset the position of the data in the buffer
     * @param length the number of data bytes
     *
     * @return true if successfully handled
     */
    @Override
    boolean processData(byte commandId, byte[] data, int offset, int length) {
        boolean success = true;

        switch(commandId) {
            // Each command id expects a fixed payload length. A mismatch returns false and
            // dispatches nothing. Unknown ids are ignored and still reported as handled.
            case 0:
                if (length == 8)
                    processChromaReading(ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN));
                else
                    success = false;
                break;
            case 1:
                if (length == 8) {
                    // The payload of command 1 is only length-checked, never decoded.
                    System.out.println("Chroma_CAL is outdated please update your firmware.");
                } else {
                    success = false;
                }
                break;
            case 2:
                if (length == 4)
                    processChromaTempReading(data, offset);
                else
                    success = false;
                break;
            case 3:
                if (length == 18)
                    processChroma8SenseReading(data, offset);
                else
                    success = false;
                break;
            default:
                break;
        }

        return success;
    }

    protected void processChroma8SenseReading(byte[] data, int offset) {
        System.out.println("8 Sense is currently not supported....");
    }

    protected void processChromaTempReading(byte[] data, int offset) {
        float temp = ByteUtilities.byteArrayToFloatLE(data, offset);
		DefaultNotifier.instance().dispatchDidChromaTempReceived(this, temp);
    }

    protected void processChromaReading(ByteBuffer chromaDataWrapped) {
        ColorSense cs;

        if (requestingWhitePointCalibration.get()) {

            // The first 16-bit value is skipped, and only red, green and blue feed the white
            // point.
            chromaDataWrapped.getChar();
            char redSense = chromaDataWrapped.getChar();
            char greenSense = chromaDataWrapped.getChar();
            char blueSense = chromaDataWrapped.getChar();
            requestWhitePointCal(redSense, greenSense, blueSense);

        } else {
            /*
			 * chars are read as unsigned 16-bit sensor values
             */
            if (useWhitePointRatio.get()) {
                // Arguments are evaluated left to right, so the getChar calls read the four fields
                // in wire order, and reordering them would swap channels. Each channel is raw
                // times ratio minus black point; for example, raw 800, ratio 1.25 and black 20
                // give 980. The black point is a zero item for every 1.x model.
                cs = new ColorSense((int)chromaDataWrapped.getChar(),
                        chromaDataWrapped.getChar() * whitePointRatio[0] - this.mBlackPoint.getRedSense().intValue(),
                        chromaDataWrapped.getChar() * whitePointRatio[1] - this.mBlackPoint.getGreenSense().intValue(),
                        chromaDataWrapped.getChar() * whitePointRatio[2] - this.mBlackPoint.getBlueSense().intValue(),
                        "Raw Sense with Whitepoint");
            } else {
                cs = new ColorSense((int)chromaDataWrapped.getChar(),
                        (int)chromaDataWrapped.getChar(),
                        (int)chromaDataWrapped.getChar(),
                        (int)chromaDataWrapped.getChar(),
	                        "Raw Sense");
            }

			if(realBatchId != null)
				this.batch = 0;

	        final VTRGBCReading vtrgbcReading = cs.toRGBC(this);

	        if (vtrgbcReading != null) {

	        	// The batch is restored only here. If toRGBC returns null or the model is 1.0,
	        	// batch stays 0 and realBatchId stays set.
	        	if(this.batch == 0 && realBatchId != null && this.getModel() >= 1.1f) {
					this.batch = realBatchId;
					realBatchId = null;
		        }

		        DefaultNotifier.instance().dispatchDidChromaReadingReceived(this, vtrgbcReading);
	        }
        }
    }
}
