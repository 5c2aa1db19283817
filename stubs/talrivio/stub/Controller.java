/*
 * Stand-in for the DDJ-XXX Next controller, a USB MIDI device that this machine lacks.
 * javax.sound.midi finds it through META-INF/services; it shows an input and an output port
 * and plays the controller's side of what TalriVio speaks: identity, keep-alives, and the
 * firmware taken block by block, written to the file that -Dcontroller.image names.
 * With -Dcontroller.busy=true its ports refuse to open, as when another program holds them.
 */
package talrivio.stub;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class Controller extends MidiDeviceProvider {

    private static final String deviceStr = "DDJ-XXX Next";
    private static final int vid = 0x1209;
    private static final int pid = 0x7A10;
    private static final int[] currentVer = {1, 0, 0};
    private static final int startAdd = 0x30;
    private static final int endAdd = 0x830;

    private static final Port inputPort = new Port(true);
    private static final Port outputPort = new Port(false);
    private static final LinkedBlockingQueue<ShortMessage> txQueue = new LinkedBlockingQueue<>();
    private static volatile Receiver updaterReceiver;

    private static int askedAdd;
    private static int rxAdd;
    private static int checkSumVolume;
    private static final ByteArrayOutputStream blockData = new ByteArrayOutputStream();
    private static final ByteArrayOutputStream imageData = new ByteArrayOutputStream();

    static {
        Thread txThread = new Thread(() -> {
            while(true) {
                try {
                    ShortMessage message = txQueue.take();
                    if(updaterReceiver != null) {
                        updaterReceiver.send(message, -1);
                    }
                } catch (InterruptedException ex) {}
            }
        }, "Controller MIDI input");
        txThread.setDaemon(true);
        txThread.start();
    }

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {inputPort.info, outputPort.info};
    }
    @Override
    public MidiDevice getDevice(MidiDevice.Info info) {
        // Any info other than the input port's gets the output port here, whereas
        // MidiDeviceProvider.getDevice throws IllegalArgumentException for an info it does not
        // supply.
        return (info == inputPort.info) ? inputPort : outputPort;
    }

    private static synchronized void receive(MidiMessage midiMessage) {
        ShortMessage message = (ShortMessage) midiMessage;
        int data = (message.getData1() << 4) | message.getData2();
        switch(message.getStatus()) {
            case 0x83:
                sendByte(0x00, vid >> 8);
                sendByte(0x01, vid & 0xFF);
                sendByte(0x02, pid >> 8);
                sendByte(0x03, pid & 0xFF);
                sendByte(0x04, currentVer[0]);
                sendByte(0x05, currentVer[1]);
                sendByte(0x06, currentVer[2]);
                sendByte(0x07, 0x00);
                break;
            case 0x9B:
                if((message.getData1() == 0x7F) && (message.getData2() == 0x7F)) {
                    imageData.reset();
                    send(0x0F, 0x7F, 0x02);
                }
                break;
            case 0x8F:
                if(message.getData1() == 0x7F) {
                    if(message.getData2() == 0x01) {
                        send(0x0F, 0x7F, 0x01);
                    } else if(message.getData2() == 0x02) {
                        askBlock(startAdd);
                    }
                }
                break;
            case 0x88:
                rxAdd = data << 16;
                blockData.reset();
                break;
            case 0x89:
                rxAdd |= data << 8;
                break;
            case 0x8A:
                rxAdd |= data;
                break;
            case 0x8B:
                blockData.write(data);
                break;
            case 0x8C:
                checkSumVolume = data << 8;
                break;
            case 0x8D:
                checkSumVolume |= data;
                checkBlock();
                break;
            default:
                break;
        }
    }

    private static void checkBlock() {
        byte[] block = blockData.toByteArray();
        int sum = 0;
        for(byte b : block) {
            sum += b & 0xFF;
        }
        boolean good = (rxAdd == askedAdd) && (block.length == Math.min(128, endAdd - askedAdd))
                && ((sum & 0xFFFF) == checkSumVolume);
        System.out.println("Block 0x" + Integer.toHexString(rxAdd) + ": " + block.length + " bytes, " + (good ? "good" : "bad"));
        if(good == false) {
            send(0x0F, 0x7F, 0x04);
            return;
        }
        imageData.write(block, 0, block.length);
        if(askedAdd + 128 < endAdd) {
            askBlock(askedAdd + 128);
            return;
        }
        String imageFile = System.getProperty("controller.image", "");
        try {
            if(imageFile.isEmpty() == false) {
                java.nio.file.Files.write(java.nio.file.Path.of(imageFile), imageData.toByteArray());
            }
            System.out.println("Firmware stored: " + imageData.size() + " bytes" + (imageFile.isEmpty() ? "" : " written to " + imageFile));
            send(0x0F, 0x7F, 0x03);
        } catch (java.io.IOException ex) {
            System.out.println("Firmware not stored: " + ex);
            send(0x0F, 0x7F, 0x04);
        }
    }

    private static void askBlock(int address) {
        askedAdd = address;
        sendByte(0x08, (address >> 16) & 0xFF);
        sendByte(0x09, (address >> 8) & 0xFF);
        sendByte(0x0A, address & 0xFF);
    }

    private static void sendByte(int channel, int data) {
        send(channel, data >> 4, data & 0x0F);
    }

    private static void send(int channel, int data1, int data2) {
        try {
            txQueue.add(new ShortMessage(ShortMessage.NOTE_ON, channel, data1, data2));
        } catch (javax.sound.midi.InvalidMidiDataException ex) {}
    }

    private static class Port implements MidiDevice {
        private final boolean input;
        private final MidiDevice.Info info;
        private boolean open = false;

        Port(boolean input) {
            this.input = input;
            info = new MidiDevice.Info(deviceStr, "TalriVio", input ? "Controller input port" : "Controller output port", "1.0") {};
        }
        public MidiDevice.Info getDeviceInfo() {
            return info;
        }
        public void open() throws MidiUnavailableException {
            if(Boolean.getBoolean("controller.busy")) {
                throw new MidiUnavailableException(deviceStr + " is in use by another program");
            }
            open = true;
        }
        public void close() {
            open = false;
        }
        public boolean isOpen() {
            return open;
        }
        public long getMicrosecondPosition() {
            return -1;
        }
        public int getMaxReceivers() {
            return input ? 0 : -1;
        }
        public int getMaxTransmitters() {
            return input ? -1 : 0;
        }
        public Receiver getReceiver() {
            return new Receiver() {
                public void send(MidiMessage message, long timeStamp) {
                    receive(message);
                }
                // Does nothing, so send keeps working after close, whereas a closed
                // javax.sound.midi Receiver throws IllegalStateException from send.
                public void close() {}
            };
        }
        /**
         * Always empty here, whereas MidiDevice.getReceivers lists the device's open receivers,
         * including those handed out by getReceiver.
         */
        public List<Receiver> getReceivers() {
            return List.of();
        }
        public Transmitter getTransmitter() {
            return new Transmitter() {
                public void setReceiver(Receiver receiver) {
                    updaterReceiver = receiver;
                }
                public Receiver getReceiver() {
                    return updaterReceiver;
                }
                public void close() {}
            };
        }
        /**
         * Always empty here, whereas MidiDevice.getTransmitters lists the open transmitters that
         * getTransmitter handed out.
         */
        public List<Transmitter> getTransmitters() {
            return List.of();
        }
    }
}
