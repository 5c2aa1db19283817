/*
 * Drives the updater dialog through its Swing components. The dialog found at startup is read for
 * its labels, progress bar and buttons, and every other showing window is searched for option-pane
 * messages. The tests must run in their numbered order, because the keep-alive wait, the firmware
 * transfer, the fed-in messages and both failure paths act on one dialog and one controller
 * session. Every wait goes through a polling helper that treats null as "not yet".
 */
package talrivio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import javax.sound.midi.ShortMessage;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// One updater against the stand-in controller for the whole class, its tests in order. Each exit
// path first shows a modal message, which stays open here, so System.exit is never reached.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TalriVioTest {

    /**
     * Temp file whose path goes into the controller.image property; the controller writes each
     * accepted firmware image there, so test 3 can compare it byte for byte.
     */
    private static Path image;
    private static TalriVio dialog;

    @BeforeAll
    static void startUpdater() throws Exception {
        image = Files.createTempFile("controller", ".bin");
        System.setProperty("controller.image", image.toString());
        TalriVio.main(new String[0]);
        // The dialog is not taken from main; all windows are polled until a TalriVio is showing.
        dialog = waitFor(() -> (TalriVio) Arrays.stream(Window.getWindows())
                .filter(window -> window instanceof TalriVio && window.isShowing()).findFirst().orElse(null));
    }

    @Test
    @Order(1)
    void showsUpdateFirmwareAndCurrentVersion() {
        assertTrue(labels().containsAll(List.of("Updates the version of your DDJ-XXX Next firmware.",
                "Current Version: Ver. 1.00", "Update Version: Ver. 1.02")), labels().toString());
    }

    @Test
    @Order(2)
    void staysConnectedPastTenKeepAlives() throws Exception {
        // a keep-alive goes out every other second while answers come in; the eleventh unanswered shows "not connected"
        Thread.sleep(22000);
        // 22 s covers eleven 2-second keep-alive intervals, so a "not connected" message here
        // would mean an answer was missed; an empty list means no message window is open at all.
        assertEquals(List.of(), messages());
    }

    @Test
    @Order(3)
    void updatesFirmwareBlockByBlock() throws Exception {
        JProgressBar progressBar = components(JProgressBar.class).get(0);
        // The click runs on the event thread and is waited for, so the bar's visibility can be
        // checked right after it.
        SwingUtilities.invokeAndWait(() -> button("Start").doClick());
        assertTrue(progressBar.isVisible());
        // the progress bar is hidden last, once the completed labels and Ok are set
        waitFor(() -> progressBar.isVisible() ? null : true);
        assertTrue(labels().containsAll(List.of("The update of your version of the DDJ-XXX Next", "firmware is now completed.")));
        assertTrue(button("Ok").isVisible());
        assertEquals("94%", progressBar.getString());

        byte[] updater = TalriVio.class.getResourceAsStream("/updater.bin").readAllBytes();
        // The controller asks for 0x30 up to 0x830 in 128-byte blocks, which is 16 blocks and 2048
        // bytes, and writes the image file only after the last block is accepted.
        assertArrayEquals(Arrays.copyOfRange(updater, 0x30, 0x830), Files.readAllBytes(image));
    }

    @Test
    @Order(4)
    void decodesControllerMessagesByTheirRules() throws Exception {
        // version digits over 9 are shown as 0
        for(int[] channelData : new int[][] {{4, 12}, {5, 2}, {6, 15}, {7, 0}}) {
            // Each byte goes out as two nibbles, data1 high and data2 low, on channels 4 to 7: 12
            // becomes (0, 12), so the version bytes are 12, 2, 15 and 0.
            dialog.decodeMessage(new ShortMessage(ShortMessage.NOTE_ON, channelData[0], channelData[1] >> 4, channelData[1] & 0x0F));
        }
        assertTrue(labels().stream().anyMatch(text -> text.endsWith("0.20")), labels().toString());

        // a block is sent only for a whole address, high byte first
        dialog.decodeMessage(new ShortMessage(ShortMessage.NOTE_ON, 9, 0, 8));
        // Only the middle and low address bytes arrive, with no channel 8 byte before them, so no
        // request is complete and the progress text keeps its last value.
        dialog.decodeMessage(new ShortMessage(ShortMessage.NOTE_ON, 10, 0, 0));
        assertEquals("94%", components(JProgressBar.class).get(0).getString());
    }

    @Test
    @Order(5)
    void showsErrorWhenControllerFailsUpdate() throws Exception {
        ShortMessage failed = new ShortMessage(ShortMessage.NOTE_ON, 15, 0x7F, 0x04);
        // Runs on its own thread because the failure path shows a modal message that stays open
        // and would block the caller.
        new Thread(() -> dialog.decodeMessage(failed)).start();
        waitFor(() -> messages().contains("An error has occurred.\nIt was not possible to update the program.") ? true : null);
    }

    @Test
    @Order(6)
    void showsNotConnectedWhenControllerPortsCannotBeOpened() throws Exception {
        // Makes every controller port refuse to open, so this second main call takes the
        // not-connected exit.
        System.setProperty("controller.busy", "true");
        TalriVio.main(new String[0]);
        waitFor(() -> messages().contains("Your DDJ-XXX Next is not connected.") ? true : null);
    }

    /**
     * Polls up to 300 times, 100 ms apart, about 30 s in all; any non-null value ends the wait and
     * is returned.
     */
    private static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        for(int i = 0; i < 300; i++) {
            T value = condition.get();
            if(value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    private static List<String> labels() {
        List<String> texts = new ArrayList<>();
        for(JLabel label : components(JLabel.class)) {
            texts.add(label.getText());
        }
        return texts;
    }

    private static List<Object> messages() {
        List<Object> texts = new ArrayList<>();
        for(Window window : Window.getWindows()) {
            // The updater dialog is skipped; only other showing windows are searched for option
            // panes.
            if(window.isShowing() && window != dialog) {
                for(JOptionPane optionPane : components(window, JOptionPane.class)) {
                    texts.add(optionPane.getMessage());
                }
            }
        }
        return texts;
    }

    private static AbstractButton button(String text) {
        return components(AbstractButton.class).stream().filter(button -> text.equals(button.getText())).findFirst().get();
    }

    private static <T> List<T> components(Class<T> type) {
        return components(dialog, type);
    }

    /**
     * Breadth-first walk from root, with root included, collecting each component of the given
     * type in visiting order.
     */
    private static <T> List<T> components(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        List<Component> queue = new ArrayList<>(List.of(root));
        while(queue.isEmpty() == false) {
            Component component = queue.remove(0);
            if(type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if(component instanceof Container) {
                queue.addAll(List.of(((Container) component).getComponents()));
            }
        }
        return found;
    }
}
