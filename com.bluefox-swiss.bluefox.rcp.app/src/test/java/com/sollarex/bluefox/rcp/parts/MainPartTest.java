/*
 * Drives MainPart against the real CommServiceImpl and a DeviceStandIn process. Class setup makes
 * platform: URLs and Platform.getOS() work without OSGi. Each test's setup fills the messages and
 * builds an Eclipse context holding the shell, the registry, the comm service, a styling engine
 * that does nothing and a UISynchronize backed by the SWT display. Each test then creates the part
 * by injection and waits until the status reads OK. Tests read private MainPart fields by
 * reflection and pump the display until asynchronous updates arrive.
 */
package com.sollarex.bluefox.rcp.parts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollarex.bluefox.rcp.comm.AlarmSettings;
import com.sollarex.bluefox.rcp.comm.CommService;
import com.sollarex.bluefox.rcp.comm.Device;
import com.sollarex.bluefox.rcp.comm.device.impl.CommServiceImpl;
import com.sollarex.bluefox.rcp.comm.device.impl.DeviceStandIn;
import com.sollarex.bluefox.rcp.i18n.MainMessages;
import com.sollarex.bluefox.rcp.i18n.MainMessagesRegistry;
import com.sollarex.bluefox.rcp.parts.widget.DeviceStatus;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * MainPart with the real CommServiceImpl and the device stand-in; the harness does the e4 host's
 * part of creating it.
 */
public class MainPartTest {

    /**
     * Captured when the test instance is created, before any test changes it, and restored in
     * stopPart.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Filled in startPart; tests compare the shown texts with it, so the expected strings come
     * from the properties file.
     */
    private final MainMessages messages = new MainMessages();
    private DeviceStandIn standIn;
    private Display display;
    private Shell shell;
    private IEclipseContext context;
    private MainPart part;

    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM, so this runs once for the
     * class.
     */
    @BeforeClass
    public static void hostOutsideOsgi() throws Exception {
        // platform:/plugin/<bundle>/<path> is the file <path> of this bundle.
        URL.setURLStreamHandlerFactory(protocol -> !"platform".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws java.io.IOException {
                // For example, platform:/plugin/some.bundle/icons/a.png has the path
                // /plugin/some.bundle/icons/a.png, which maps to target/classes/icons/a.png.
                return new File("target/classes", url.getPath().replaceFirst("/plugin/[^/]+/", "")).toURI().toURL().openConnection();
            }
        });
        // Platform.getOS() asks core.runtime's bundle context for osgi.os.
        final Field bundleContext = InternalPlatform.class.getDeclaredField("context");
        // The private context field is replaced by a proxy that answers Platform.OS_LINUX to every
        // call, and that is the value the osgi.os lookup returns.
        bundleContext.setAccessible(true);
        bundleContext.set(InternalPlatform.getDefault(), Proxy.newProxyInstance(BundleContext.class.getClassLoader(),
                new Class<?>[] { BundleContext.class }, (proxy, method, args) -> Platform.OS_LINUX));
    }

    @Before
    public void startPart() throws Exception {
        // Started first, so the port exists before any test creates the part and searches for a
        // device.
        standIn = new DeviceStandIn();
        display = Display.getDefault();
        shell = new Shell(display);
        // Each field takes the bundle string whose key is its own name; a missing key throws and
        // fails the setup.
        final ResourceBundle texts = ResourceBundle.getBundle(MainMessages.class.getName());
        for (Field field : MainMessages.class.getFields()) {
            field.set(messages, texts.getString(field.getName()));
        }
        // The registry holds these messages as the current ones, and the part gets it from the
        // context rather than through the translation service.
        final MainMessagesRegistry registry = new MainMessagesRegistry();
        registry.updateMessages(messages);
        context = EclipseContextFactory.create();
        context.set(Composite.class, shell);
        context.set(MainMessagesRegistry.class, registry);
        context.set(CommService.class, new CommServiceImpl());
        // Every method of this proxy returns null, so the part's styling calls have no effect.
        context.set(IStylingEngine.class, (IStylingEngine) Proxy.newProxyInstance(IStylingEngine.class.getClassLoader(),
                new Class<?>[] { IStylingEngine.class }, (proxy, method, args) -> null));
        context.set(UISynchronize.class, new UISynchronize() {
            @Override
            public void syncExec(Runnable runnable) {
                display.syncExec(runnable);
            }

            @Override
            public void asyncExec(Runnable runnable) {
                display.asyncExec(runnable);
            }

            @Override
            protected boolean isUIThread(Thread thread) {
                return display.getThread() == thread;
            }

            // Busy indication is skipped and the work runs inline on the calling thread.
            @Override
            protected void showBusyWhile(Runnable runnable) {
                runnable.run();
            }

            @Override
            protected boolean dispatchEvents() {
                return display.readAndDispatch();
            }
        });
    }

    /**
     * The context and shell are disposed first and the DeviceStandIn process ends next. The
     * failed-write test has already closed that process, and closing it again only waits on a
     * process that has exited.
     */
    @After
    public void stopPart() throws Exception {
        context.dispose();
        shell.dispose();
        standIn.close();
        Locale.setDefault(locale);
    }

    private void createPartAndFindDevice() throws Exception {
        // Injection builds the part from the context. The OK text arrives through display events,
        // which waitFor pumps.
        part = ContextInjectionFactory.make(MainPart.class, context);
        waitFor(() -> messages.deviceStatusOK.equals(status()));
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        // Reflection failures, such as a renamed field, become IllegalStateException, so the test
        // errors out instead of asserting on null.
        try {
            final Field field = MainPart.class.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(part);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private String status() {
        // Index 1 is the status label, because DeviceStatus creates its title label first.
        return ((Label) this.<DeviceStatus> field("deviceStatus").getChildren()[1]).getText();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds, each draining every pending display event and then sleeping 10 ms, so
        // about ten seconds plus dispatch time before the final assert reports the timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            while (display.readAndDispatch()) {
            }
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void assertSelectedButtons(Boolean... selected) {
        // Each button is compared with the argument at its index. Fewer arguments than buttons
        // throws ArrayIndexOutOfBoundsException, and extra arguments are ignored.
        final Button[] buttons = field("profileButtons");
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(selected[i], buttons[i].getSelection());
        }
    }

    private void click(int profileButton) {
        final Button button = this.<Button[]> field("profileButtons")[profileButton];
        // setSelection fires no Selection event, so the selection is flipped first and the event
        // is sent by hand, as a user click would do both.
        button.setSelection(!button.getSelection());
        button.notifyListeners(SWT.Selection, new Event());
    }

    @Test
    public void foundDeviceEnablesControlsAndShowsItsSettings() throws Exception {
        createPartAndFindDevice();
        // The stand-in starts with depth 5 cm and time 5 s, the passive preset.
        assertEquals(5, this.<JSlider> field("timeSlider").getValue());
        assertEquals(5, this.<JSlider> field("depthSlider").getValue());
        // Only the first profile button matches those settings.
        assertSelectedButtons(true, false, false, false, false);
        // The last button being enabled shows the controls were enabled once the device was found.
        assertTrue(this.<Button[]> field("profileButtons")[4].isEnabled());
    }

    @Test
    public void presetButtonWritesItsSettingsAndIsTheOnlyOneSelected() throws Exception {
        createPartAndFindDevice();
        // The preset of button 2 is written to the device at once; reading the device back gives
        // depth 60 and time 20.
        click(2);
        final AlarmSettings held = this.<Device> field("device").readAlarmSettings();
        assertArrayEquals(new int[] { 60, 20 }, new int[] { held.depth, held.time });
        assertSelectedButtons(false, false, true, false, false);
        // The second click deselects the button before the event, yet the button ends up selected,
        // so clicking a preset again does not turn it off.
        click(2);
        assertSelectedButtons(false, false, true, false, false);
    }

    @Test
    public void slidersWriteTheDeviceInCentimetresWhateverTheUnits() throws Exception {
        // US makes LocaleUtil choose imperial, so the depth slider works in inches.
        Locale.setDefault(Locale.US);
        createPartAndFindDevice();
        final JSlider timeSlider = field("timeSlider");
        final JSlider depthSlider = field("depthSlider");
        // Moved on the Swing thread, as by the user; the depth slider snaps to its 2-inch ticks.
        SwingUtilities.invokeLater(() -> {
            timeSlider.setValue(25);
            // 30 lies on a 2-inch tick, so it stays 30 inches: 30 × 2.54 = 76.2, which is written
            // as 76 cm, while time 25 is written unchanged.
            depthSlider.setValue(30);
        });
        // The write is triggered from the Swing thread, so the test polls the part's copy of the
        // settings before it reads the device.
        waitFor(() -> this.<AlarmSettings> field("deviceAlarmSettings").depth == 76);
        final AlarmSettings held = this.<Device> field("device").readAlarmSettings();
        assertArrayEquals(new int[] { 76, 25 }, new int[] { held.depth, held.time });
        // With settings that match no preset, no profile button stays selected.
        assertSelectedButtons(false, false, false, false, false);
    }

    @Test
    public void failedWriteShowsTheErrorAndDisablesTheControls() throws Exception {
        createPartAndFindDevice();
        // Ending the process makes the next write fail.
        standIn.close();
        click(4);
        // This is checked right after the click with no waiting, so the error status must be set
        // while the click is handled.
        assertEquals(messages.deviceStatusError, status());
        for (Button button : this.<Button[]> field("profileButtons")) {
            assertFalse(button.isEnabled());
        }
    }
}
