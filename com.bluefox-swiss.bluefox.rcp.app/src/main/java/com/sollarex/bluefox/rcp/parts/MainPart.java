/*
 * Builds the single window of the application, which reads and writes a device's alarm time and
 * depth. After injection the window is laid out and every control disabled. A background job then
 * looks for a device, and if it finds one it enables the controls and loads the current settings
 * into two Swing sliders embedded in the SWT window. Moving a slider or clicking a preset button
 * writes new AlarmSettings to the device. The cached deviceAlarmSettings suppresses writes when a
 * slider value already matches it. Any device error sets the status widget to ERROR and disables
 * the window again.
 */
package com.sollarex.bluefox.rcp.parts;

import com.sollarex.bluefox.rcp.comm.AlarmSettings;
import com.sollarex.bluefox.rcp.comm.CommService;
import com.sollarex.bluefox.rcp.comm.Device;
import com.sollarex.bluefox.rcp.comm.DeviceException;
import com.sollarex.bluefox.rcp.comm.SoftwareVersion;
import com.sollarex.bluefox.rcp.i18n.LocaleUtil;
import com.sollarex.bluefox.rcp.i18n.MainMessages;
import com.sollarex.bluefox.rcp.i18n.MainMessagesRegistry;
import com.sollarex.bluefox.rcp.i18n.Units;
import com.sollarex.bluefox.rcp.parts.widget.DeviceStatus;
import com.sollarex.bluefox.rcp.swt.SWTUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.services.nls.ILocaleChangeService;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.RowLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * E4 runs the constructor before field injection, so engine, sync and commService are still null
 * there and are first usable in createWindow.
 */
public class MainPart {

    /*
     * Constants
     */
    private static final Logger LOG = LoggerFactory.getLogger(MainPart.class);
    /**
     * Widths and heights are given for a 96-dpi screen and scaled by DPI_SCALE_FACTOR when the
     * shell's minimum size is set.
     */
    private static final int APPLICATION_WIDTH = "macosx".equals(Platform.getOS()) ? 1200 : 900;
    private static final int APPLICATION_HEIGHT = 550;
    private static final int APPLICATION_PADDING = 15;
    /**
     * Read once at class initialisation from the default display, using only the horizontal DPI.
     */
    private static final int DPI_CURRENT = Display.getDefault().getDPI().x;
    private static final float DPI_DEFAULT = 96;
    /**
     * Dividing the int by a float gives a fractional result: 144 dpi gives 1.5, and 96 dpi gives
     * 1.0.
     */
    private static final float DPI_SCALE_FACTOR = DPI_CURRENT / DPI_DEFAULT;
    /**
     * Seconds; the range is a multiple of the slider's tick spacing of 5, so snapping reaches both
     * ends.
     */
    private static final int MINIMUM_TIME = 5;
    private static final int MAXIMUM_TIME = 30;
    /**
     * Centimetres, as the device stores them; the depth slider shows them converted through
     * LocaleUtil.cmToCurrentUnits.
     */
    private static final int MINIMUM_DEPTH_CM = 5;
    private static final int MAXIMUM_DEPTH_CM = 90;
    /**
     * Pixel size hints for each preset button and for the width of its wrapping label.
     */
    private static final int PROFILE_BUTTONS_WIDTH = 80;
    private static final int PROFILE_BUTTONS_IMAGE_HEIGHT = 80;
    
    /*
     * Private fields.
     */
    private Image imageProfileNoEntry;
    /**
     * The seven images are created in the constructor and released only in disposeResources.
     */
    private Image imageProfileNonSwimmer;
    private Image imageProfileSwimmer;
    private Image imageProfileNoEntrySelected;
    private Image imageProfileNonSwimmerSelected;
    private Image imageProfileSwimmerSelected;
    private Image headerImage;
    /**
     * Indexed like SelectionProfile.values() and profileButtons; entries repeat the same Image
     * objects, so the arrays need no disposal of their own.
     */
    private Image[] imageSequenceProfile;
    private Image[] imageSequenceProfileSelected;
    /**
     * Set in createWindow; each register call connects a widget setter to one MainMessages field.
     */
    private MainMessagesRegistry messagesRegistry;

    /* Swing sliders, embedded into the SWT UI through SWT_AWT frames. */
    private JSlider timeSlider;
    /**
     * Holds depth in the current locale's units, not in centimetres.
     */
    private JSlider depthSlider;
    private Composite mainWindow;
    /**
     * Button i belongs to SelectionProfile.values()[i], which is also stored as the button's data.
     */
    private Button[] profileButtons;
    private DeviceStatus deviceStatus;
    /**
     * Last settings read from or written to the device, with depth in cm. The slider listeners
     * compare against it, and it is null until updateValuesFromDevice runs.
     */
    private AlarmSettings deviceAlarmSettings;
    
    @Inject private IStylingEngine engine;
    /**
     * Used by the background device search to post UI work back to the UI thread.
     */
    @Inject UISynchronize sync;
    @Inject private CommService commService;
    /**
     * Assigned on the Job's worker thread and then used on the UI thread; it stays null when no
     * device is found.
     */
    private Device device;

    /**
     * Creates images and sets the Swing look and feel before any Swing component exists, since
     * JSliders take their look from the look and feel active when they are built.
     */
    public MainPart() throws MalformedURLException, ClassNotFoundException, InstantiationException, 
                             IllegalAccessException, UnsupportedLookAndFeelException {
        // One button slot for each preset profile.
        final int size = SelectionProfile.values().length; 
        profileButtons = new Button[size];
        
        // platform:/plugin URLs resolve inside the named bundle, so the icons must ship with it.
        final URL iconUrlNoEntry = new URL("platform:/plugin/com.bluefox-swiss.bluefox.rcp.app/icons/64/no-entry.png");
        final URL iconUrlNonSwimmer = new URL("platform:/plugin/com.bluefox-swiss.bluefox.rcp.app/icons/64/non-swimmer.png");
        final URL iconUrlSwimmer = new URL("platform:/plugin/com.bluefox-swiss.bluefox.rcp.app/icons/64/swimmer.png");
        final URL iconUrlNoEntrySelected = new URL("platform:/plugin/com.bluefox-swiss.bluefox.rcp.app/icons/64/no-entry-selected.png");
        final URL iconUrlNonSwimmerSelected = new URL("platform:/plugin/com.bluefox-swiss.bluefox.rcp.app/icons/64/non-swimmer-selected.png");
        final URL iconUrlSwimmerSelected = new URL("platform:/plugin/com.bluefox-swiss.bluefox.rcp.app/icons/64/swimmer-selected.png");
        final URL headerURL = new URL("platform:/plugin/com.bluefox-swiss.bluefox.rcp.app/images/header.png");
        imageProfileNoEntry = ImageDescriptor.createFromURL(iconUrlNoEntry).createImage();
        imageProfileNonSwimmer = ImageDescriptor.createFromURL(iconUrlNonSwimmer).createImage();
        imageProfileSwimmer = ImageDescriptor.createFromURL(iconUrlSwimmer).createImage();
        imageProfileNoEntrySelected = ImageDescriptor.createFromURL(iconUrlNoEntrySelected).createImage();
        imageProfileNonSwimmerSelected = ImageDescriptor.createFromURL(iconUrlNonSwimmerSelected).createImage();
        imageProfileSwimmerSelected = ImageDescriptor.createFromURL(iconUrlSwimmerSelected).createImage();
        headerImage = ImageDescriptor.createFromURL(headerURL).createImage();
        
        // Order must match the enum: PASSIVE gets no-entry, the child and adult non-swimmer
        // profiles get non-swimmer, and the two swimmer profiles get swimmer.
        final Image[] imageSequence = { 
                imageProfileNoEntry, 
                imageProfileNonSwimmer, 
                imageProfileSwimmer,
                imageProfileNonSwimmer, 
                imageProfileSwimmer
        };
        final Image[] imageSequenceSelected = { 
                imageProfileNoEntrySelected, 
                imageProfileNonSwimmerSelected, 
                imageProfileSwimmerSelected,
                imageProfileNonSwimmerSelected, 
                imageProfileSwimmerSelected
        };
        imageSequenceProfile = imageSequence;
        imageSequenceProfileSelected = imageSequenceSelected;
        
        // Linux uses the cross-platform Swing look; every other OS uses the system look.
        if ("linux".equals(Platform.getOS())) {
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        }
        else {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        
        LOG.info("Locale settings [country={}, units={}]", Locale.getDefault().getCountry(),
                                                           LocaleUtil.getUnits());
        LOG.debug("DPI scale factor: {}", DPI_SCALE_FACTOR);
    }

    @PostConstruct
    public void createWindow(Composite window, MainMessagesRegistry messagesRegistry) {
        // Kept in a field because the label callbacks registered below use it.
        this.messagesRegistry = messagesRegistry;
        this.mainWindow = window;
        // Runs before any widget is built; it only touches the display's system menu.
        disableOSXPreferences(window);

        // CSS id for the styling engine; the "h2" and "profileGroup" class names below are set the
        // same way.
        engine.setId(window, "application");

        final GridLayout windowLayout = new GridLayout();
        windowLayout.marginWidth = APPLICATION_PADDING;
        windowLayout.marginHeight = APPLICATION_PADDING;
        window.setLayout(windowLayout);
        
        Shell shell = window.getShell();
        // At 144 dpi on a non-mac OS this gives 900 * 1.5 = 1350 by 550 * 1.5 = 825.
        shell.setMinimumSize(
                Math.round(APPLICATION_WIDTH * DPI_SCALE_FACTOR),
                Math.round(APPLICATION_HEIGHT * DPI_SCALE_FACTOR));

        // Create an inner composite with an invisible 12-column grid layout.
        // The main components span parts of it (see the GridDataFactory.span
        // invocations down below).
        final Composite innerComposite = new Composite(window, SWT.BORDER);
        // Twelve equal columns: the status widget (7) and the logo (5) share the first row, and
        // each group spans all 12 on its own row.
        innerComposite.setLayout(new GridLayout(12, true));
        
        /* Create each component. */
        createStatus(innerComposite);
        createLogo(innerComposite);
        createManualAdjustmentGroup(innerComposite);
        createPresetsGroup(innerComposite);

        // Lets the inner composite take all extra space inside the padded window.
        GridDataFactory.fillDefaults().grab(true, true).applyTo(innerComposite);

        /* Disable everything by default */
        setControlEnabled(mainWindow, false);

        // Lays out every descendant at once, so the shell already has its full size before the
        // device search starts.
        shell.layout(true, true);
        // Returns at once; the controls stay disabled until the background job finds a device.
        findDevice();
    }
    
    /**
     * On platforms with an application system menu, greys out its Preferences entry, which this
     * part does not provide.
     */
    private void disableOSXPreferences(final Composite parent) {
        final Menu systemMenu = parent.getDisplay().getSystemMenu();
        // getSystemMenu returns null where the platform has no such menu, and then nothing is
        // done.
        if (systemMenu != null) {
            final MenuItem[] systemMenuItems = systemMenu.getItems();
            final Optional<MenuItem> preferences = Arrays.stream(systemMenuItems)
                    .filter(item -> item.getID() == SWT.ID_PREFERENCES)
                    .findFirst();
            if (preferences.isPresent()) {
                preferences.get().setEnabled(false);
            }
        }
    }
    
    /**
     * Disposes the seven images created in the constructor; the sequence arrays only point at
     * these same objects.
     */
    @PreDestroy
    public void disposeResources() {
        imageProfileNoEntry.dispose();
        imageProfileNonSwimmer.dispose();
        imageProfileSwimmer.dispose();
        imageProfileNoEntrySelected.dispose();
        imageProfileNonSwimmerSelected.dispose();
        imageProfileSwimmerSelected.dispose();
        headerImage.dispose();
    }

    /**
     * Nothing takes keyboard focus when the part is activated.
     */
    @Focus
    public void setFocus() {
    }

    /**
     * The logo label takes the 5 columns to the right of the status widget and is pushed to the
     * right edge.
     */
    private void createLogo(Composite parent) {
        Label labelLogo = new Label(parent, SWT.NONE);
        labelLogo.setImage(headerImage);
        labelLogo.setLayoutData(new GridLayout());
        GridDataFactory.fillDefaults().span(5, 1).grab(true, false).align(SWT.RIGHT, SWT.FILL)
                .applyTo(labelLogo);
    }

    /**
     * Seven columns inside the group: each slider row uses 2 for its labels and 5 for the slider.
     */
    private void createManualAdjustmentGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setLayout(new GridLayout(7, true));
        this.messagesRegistry.register(group::setText, m -> m.sliderGroupTitle);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
                .span(12, 1).grab(true, true).applyTo(group);

        createTimeSlider(group);
        createDepthSlider(group);
    }

    /**
     * Builds a right-aligned caption and units label, then a Swing slider in an SWT_AWT frame
     * whose changes are written to the device as the alarm time.
     */
    private void createTimeSlider(final Composite parent) {
        Composite timeSliderLabelComposite = new Composite(parent, SWT.NONE);
        timeSliderLabelComposite.setLayout(new GridLayout());
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
                .span(2, 1).grab(true, false)
                .applyTo(timeSliderLabelComposite);
        CLabel timeSliderLabel = new CLabel(timeSliderLabelComposite, SWT.RIGHT);
        this.messagesRegistry.register(timeSliderLabel::setText, m -> m.timeSliderLabel);
        // Right margin of 30 keeps the text clear of the slider beside it.
        timeSliderLabel.setMargins(0, 0, 30, 0);
        engine.setClassname(timeSliderLabel, "h2");
        GridDataFactory.fillDefaults().grab(true, false).applyTo(timeSliderLabel);
        CLabel timeSliderLabelSeconds = new CLabel(timeSliderLabelComposite, SWT.RIGHT);
        this.messagesRegistry.register(timeSliderLabelSeconds::setText, m -> m.timeSliderUnits);
        timeSliderLabelSeconds.setMargins(0, 0, 30, 0);
        GridDataFactory.fillDefaults().grab(true, false)
                .applyTo(timeSliderLabelSeconds);
        // SWT.EMBEDDED is required for SWT_AWT.new_Frame to host AWT content in this composite.
        Composite jSliderWrapper = new Composite(parent, SWT.EMBEDDED);
        Frame jSliderFrame = SWT_AWT.new_Frame(jSliderWrapper);
        // On Cocoa the AWT frame is given a fixed light grey background.
        if ("cocoa".equals(SWT.getPlatform())) {
            jSliderFrame.setBackground(new Color(0xe1, 0xe0, 0xe1));
        }

        // 5 seconds up to 30 seconds in 5 seconds intervals.
        timeSlider = new JSlider(SwingConstants.HORIZONTAL, MINIMUM_TIME, MAXIMUM_TIME, MINIMUM_TIME);
        // With snap-to-ticks and major ticks every 5, released values land on 5, 10, 15, 20, 25 or
        // 30.
        timeSlider.setPaintTicks(true);
        timeSlider.setMajorTickSpacing(5);
        timeSlider.setPaintLabels(true);
        timeSlider.setSnapToTicks(true);

        // Same font as the SWT widgets.
        final org.eclipse.swt.graphics.Font parentFont = parent.getFont();
        final FontData fontData = parentFont.getFontData()[0];
        final Font awtFont = SWTUtils.toAwtFont(parent.getDisplay(), fontData, true);
        final Dictionary<Integer, JLabel> timeLabels = new Hashtable<>();
        // Steps 5, 10, …, 30 and keeps 5 and every multiple of 10, so labels show 5, 10, 20 and
        // 30.
        for (int i = MINIMUM_TIME; i <= MAXIMUM_TIME; i += 5) {
            if (i == MINIMUM_TIME || i == 45 || i % 10 == 0) {
                JLabel label = new JLabel(Integer.toString(i));
                label.setFont(awtFont);
                timeLabels.put(i, label);
            }
        }
        timeSlider.setLabelTable(timeLabels);
        // Swing calls this on the AWT thread. syncExec runs the device work on the SWT UI thread
        // and blocks the AWT thread until it is done.
        timeSlider.addChangeListener(e -> {
            final JSlider source = (JSlider) e.getSource();
            
            /*
             * Only write to the device once the slider is no longer being adjusted
             * and the value differs from what is on the device.
             */
            if (!source.getValueIsAdjusting() && (source.getValue() != deviceAlarmSettings.time)) {
                parent.getDisplay().syncExec(() -> {
                    // Updates the preset highlight before writing, so it follows the slider even
                    // if the write then fails.
                    updateProfileButtonSelection();
                    try {
                        // The constructor takes depth first and then time; only the time changes
                        // here and the cached depth is kept.
                        deviceAlarmSettings = new AlarmSettings(deviceAlarmSettings.depth,
                                                                source.getValue());
                        
                        device.writeAlarmSettings(deviceAlarmSettings);
                        deviceStatus.setStatus(DeviceStatus.Status.OK);
                    }
                    catch (DeviceException e1) {
                        LOG.error("Error writing alarm settings to device.", e1);
                        deviceStatus.setStatus(DeviceStatus.Status.ERROR);
                        // After a failed write the whole window stays disabled; no retry is made
                        // here.
                        setControlEnabled(mainWindow, false);
                    }
                });
            }
        });
        // Adding the slider to the frame makes it visible inside the SWT composite.
        jSliderFrame.add(timeSlider);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
                .span(5, 1).grab(true, false).applyTo(jSliderWrapper);
    }

    /**
     * Same structure as createTimeSlider, but every value shown is converted from centimetres to
     * the current locale's units.
     */
    private void createDepthSlider(final Composite parent) {
        Composite depthSliderLabelComposite = new Composite(parent, SWT.NONE);
        depthSliderLabelComposite.setLayout(new GridLayout());
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
                .span(2, 1).grab(true, false)
                .applyTo(depthSliderLabelComposite);
        CLabel depthSliderLabel = new CLabel(depthSliderLabelComposite, SWT.RIGHT);
        this.messagesRegistry.register(depthSliderLabel::setText, m -> m.depthSliderLabel);
        depthSliderLabel.setMargins(0, 0, 30, 0);
        engine.setClassname(depthSliderLabel, "h2");
        GridDataFactory.fillDefaults().grab(true, false).applyTo(depthSliderLabel);
        CLabel depthSliderLabelUnits = new CLabel(depthSliderLabelComposite, SWT.RIGHT);
        // The unit text is chosen each time the registry calls this function, based on
        // LocaleUtil.getUnits at that moment.
        this.messagesRegistry.register(depthSliderLabelUnits::setText, m -> {
            if (Units.METRIC == LocaleUtil.getUnits()) {
                return m.depthSliderUnitCentimeter;
            }
            else {
                return m.depthSliderUnitInch;
            }
        });
        depthSliderLabelUnits.setMargins(0, 0, 30, 0);
        GridDataFactory.fillDefaults().grab(true, false)
                .applyTo(depthSliderLabelUnits);
        
        // NO_BACKGROUND keeps SWT from clearing the area that the AWT frame paints over.
        final int style = SWT.EMBEDDED | SWT.NO_BACKGROUND;
        final Composite jSliderWrapper = new Composite(parent, style);
        final Frame jSliderFrame = SWT_AWT.new_Frame(jSliderWrapper);
        
        if ("cocoa".equals(SWT.getPlatform())) {
            jSliderFrame.setBackground(new Color(0xe1, 0xe0, 0xe1));
        }

        // Min, max and start (twice the minimum, i.e. 10 cm) are all converted, so the slider
        // works entirely in display units.
        depthSlider = new JSlider(SwingConstants.HORIZONTAL, 
                                  LocaleUtil.cmToCurrentUnits(MINIMUM_DEPTH_CM), 
                                  LocaleUtil.cmToCurrentUnits(MAXIMUM_DEPTH_CM), 
                                  LocaleUtil.cmToCurrentUnits(MINIMUM_DEPTH_CM * 2));
        depthSlider.setPaintTicks(true);
        // The tick step is the converted 5 cm, so snapping keeps values on converted 5 cm steps.
        depthSlider.setMajorTickSpacing(LocaleUtil.cmToCurrentUnits(MINIMUM_DEPTH_CM));
        depthSlider.setPaintLabels(true);
        depthSlider.setSnapToTicks(true);

        // Same font as the SWT widgets.
        final org.eclipse.swt.graphics.Font parentFont = parent.getFont();
        final FontData fontData = parentFont.getFontData()[0];
        final Font awtFont = SWTUtils.toAwtFont(parent.getDisplay(), fontData, true);
        final Dictionary<Integer, JLabel> depthLabels = new Hashtable<>();
        // If the conversion returned centimetres unchanged, this would step 5, 10, …, 90 and label
        // 10, 20, …, 90.
        for (int i = LocaleUtil.cmToCurrentUnits(MINIMUM_DEPTH_CM); i <= LocaleUtil.cmToCurrentUnits(MAXIMUM_DEPTH_CM); i += LocaleUtil.cmToCurrentUnits(MINIMUM_DEPTH_CM)) {
            if (i % LocaleUtil.cmToCurrentUnits(10) == 0) {
                JLabel label = new JLabel(Integer.toString(i));
                label.setFont(awtFont);
                depthLabels.put(i, label);
            }
        }
        depthSlider.setLabelTable(depthLabels);
        depthSlider.addChangeListener(e -> {
            final JSlider source = (JSlider) e.getSource();
            
            /* See corresponding changeListener for time slider ... */
            if (!source.getValueIsAdjusting() && 
                    (source.getValue() != LocaleUtil.cmToCurrentUnits(deviceAlarmSettings.depth))) {
                // Same thread handoff as the time listener: the AWT thread waits while the UI
                // thread writes.
                parent.getDisplay().syncExec(() -> {
                    updateProfileButtonSelection();
                    try {
                        // The slider value is converted back to centimetres because the device
                        // settings hold depth in cm.
                        deviceAlarmSettings = new AlarmSettings(LocaleUtil.currentUnitsToCm(source.getValue()), 
                                                                deviceAlarmSettings.time);
                        
                        device.writeAlarmSettings(deviceAlarmSettings);
                        deviceStatus.setStatus(DeviceStatus.Status.OK);
                    } 
                    catch (DeviceException e1) {
                        LOG.error("Error writing alarm settings to device.", e1);
                        deviceStatus.setStatus(DeviceStatus.Status.ERROR);
                        setControlEnabled(mainWindow, false);
                    }
                });
            }
        });
        
        jSliderFrame.add(depthSlider);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
                .span(5, 1).grab(true, false).applyTo(jSliderWrapper);
    }

    /**
     * Builds a warning note in 2 columns and five preset toggle buttons in 5 columns, each with a
     * wrapping translated caption above it.
     */
    private void createPresetsGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        this.messagesRegistry.register(group::setText, m -> m.presetsGroupTitle);
        group.setLayout(new GridLayout(7, true));
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
                .span(12, 1).grab(true, true).applyTo(group);

        // Two columns: the system warning icon and a message that wraps.
        Composite warningLabelComposite = new Composite(group, SWT.NONE);
        GridLayout warningLabelCompositeLayout = new GridLayout(2, false);
        warningLabelCompositeLayout.marginRight = 30;
        warningLabelComposite.setLayout(warningLabelCompositeLayout);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
                .span(2, 1).grab(true, false)
                .applyTo(warningLabelComposite);
        /* Warning icon */
        Label warningIcon = new Label(warningLabelComposite, SWT.NONE);
        warningIcon.setImage(Display.getCurrent().getSystemImage(SWT.ICON_WARNING));
        GridDataFactory.fillDefaults().applyTo(warningIcon);
        /* Warning message */
        Label warningLabel = new Label(warningLabelComposite, SWT.LEFT | SWT.WRAP);
        this.messagesRegistry.register(warningLabel::setText, m -> m.presetsWarningLabel);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(warningLabel);

        // A horizontal, non-wrapping, justified row, so the five profiles spread across the width.
        Composite profileButtonComposite = new Composite(group, SWT.NONE);
        RowLayoutFactory.fillDefaults().wrap(false).pack(false).justify(true)
                .type(SWT.HORIZONTAL).applyTo(profileButtonComposite);
        
        // Sets both sliders from the clicked profile. Each setValue can fire its change listener,
        // so going from 10 s / 50 cm to SWIMMER_CHILD first writes (50 cm, 20 s), then (60 cm, 20
        // s).
        Listener buttonListener = (event) -> {
            Button selectedButton = (Button) event.widget;
            SelectionProfile selectedProfile = (SelectionProfile) selectedButton.getData();
            timeSlider.setValue(selectedProfile.getTime());
            depthSlider.setValue(selectedProfile.getDepth());
            updateProfileButtonSelection();
        };

        // values() order is the index into profileButtons and both image arrays.
        for (int i = 0; i < SelectionProfile.values().length; i++) {
            final SelectionProfile selectionProfile = SelectionProfile.values()[i];
            final Composite profileGroup = new Composite(profileButtonComposite, SWT.NONE);
            profileGroup.setLayout(new GridLayout());
            engine.setClassname(profileGroup, "profileGroup");
            final Label profileLabel = new Label(profileGroup, SWT.CENTER | SWT.WRAP);
            // The profile's label is the name of a MainMessages field; reflection reads that field
            // from the current messages object.
            this.messagesRegistry.register(profileLabel::setText, m -> {
                try {
                    return (String) m.getClass().getDeclaredField(selectionProfile.getLabel()).get(m);
                }
                catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
                    LOG.error("Unable to retrieve label by reflection.", e);
                    // If the field cannot be read, the raw field name is shown as the caption.
                    return selectionProfile.getLabel();
                }
            });
            // Limit the label width so translations of different lengths
            // wrap instead of changing the layout.
            GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.TOP)
                    .hint(PROFILE_BUTTONS_WIDTH, SWT.DEFAULT).grab(false, true)
                    .applyTo(profileLabel);

            // A toggle button flips its own selection when clicked; updateProfileButtonSelection
            // then sets the final state from the slider values.
            profileButtons[i] = new Button(profileGroup, SWT.TOGGLE);
            profileButtons[i].setImage(imageSequenceProfile[i]);
            profileButtons[i].addListener(SWT.Selection, buttonListener);
            profileButtons[i].setData(selectionProfile);
            // Fixed button size, large enough for the profile image.
            GridDataFactory.fillDefaults().align(SWT.CENTER, SWT.FILL)
                    .hint(PROFILE_BUTTONS_WIDTH, PROFILE_BUTTONS_IMAGE_HEIGHT)
                    .applyTo(profileButtons[i]);
        }
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER)
                .span(5, 1).grab(true, true)
                .applyTo(profileButtonComposite);
    }

    /**
     * Selects a button and shows its selected image only when both slider values equal its profile
     * exactly. For example, 20 s with the slider at the converted 60 cm highlights only
     * SWIMMER_CHILD.
     */
    private void updateProfileButtonSelection() {
        for (int i = 0; i < profileButtons.length; i++) {
            final SelectionProfile profile = (SelectionProfile) profileButtons[i].getData();
            // Both sides are in display units: getDepth converts the profile's centimetres the
            // same way the slider does.
            if (profile.getTime() == timeSlider.getValue() &&
                profile.getDepth() == depthSlider.getValue()) {
                profileButtons[i].setSelection(true);
                profileButtons[i].setImage(imageSequenceProfileSelected[i]);
            }
            else {
                profileButtons[i].setSelection(false);
                profileButtons[i].setImage(imageSequenceProfile[i]);
            }
        }
    }

    /**
     * The status widget takes 7 of the 12 columns in the first row; each status text is kept up to
     * date through the registry.
     */
    private void createStatus(final Composite parent) {
        deviceStatus = new DeviceStatus(parent, SWT.NONE);
        this.messagesRegistry.register(deviceStatus::setTextTitle, m -> m.deviceStatusTitle);
        this.messagesRegistry.register(deviceStatus::setTextStatusOK, m -> m.deviceStatusOK);
        this.messagesRegistry.register(deviceStatus::setTextStatusError, m -> m.deviceStatusError);
        this.messagesRegistry.register(deviceStatus::setTextStatusNotConnected, m -> m.deviceStatusNotConnected);
        this.messagesRegistry.register(deviceStatus::setTextStatusSearching, m -> m.deviceStatusSearching);
        deviceStatus.setLayout(new GridLayout());
        GridDataFactory.fillDefaults().span(7, 1).grab(true, true).applyTo(deviceStatus);
    }
    
    /**
     * Searches for the device in an Eclipse Job so the serial lookup does not block the UI thread.
     * All widget work goes back to the UI thread through sync.asyncExec.
     */
    private void findDevice() {
        Job job = new Job("Find Device") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // A null result is treated as no device attached.
                device = commService.findDevice();
                if (device != null) {
                    // A failed version read is only logged; the device is still used.
                    try {
                        SoftwareVersion softwareVersion = device.readSoftwareVersion();
                        LOG.info("Found BlueFox device [serialPort={}, softwareVersion={}.{}]", 
                                device.getSerialPortName(), softwareVersion.revision, softwareVersion.modified);
                    }
                    catch (Exception e) {
                        LOG.error("Error reading software version from device", e);
                    }
                    
                    // Enables the controls before reading values; if the read fails,
                    // updateValuesFromDevice disables them again.
                    sync.asyncExec(() -> {
                        setControlEnabled(mainWindow, true);
                        updateValuesFromDevice();
                    });
                }
                else {
                    // Controls stay disabled; only the status text changes.
                    sync.asyncExec(() -> deviceStatus.setStatus(DeviceStatus.Status.NOT_CONNECTED));
                }
                // The job reports OK whatever was found, since the outcome is shown through
                // deviceStatus.
                return Status.OK_STATUS;
            }
        };
        
        job.schedule();
    }
    
    /**
     * Caches the device settings before moving the sliders. Each setValue fires a change listener
     * that finds the slider already equal to the cache, so reading never triggers a write back.
     */
    private void updateValuesFromDevice() {
        try {
            deviceAlarmSettings = device.readAlarmSettings();
            // Time is in seconds on both sides; depth below is converted from cm to display units.
            timeSlider.setValue(deviceAlarmSettings.time);
            depthSlider.setValue(LocaleUtil.cmToCurrentUnits(deviceAlarmSettings.depth));
            deviceStatus.setStatus(DeviceStatus.Status.OK);
            updateProfileButtonSelection();
        }
        catch (DeviceException e) {
            LOG.error("Error reading values from device.", e);
            deviceStatus.setStatus(DeviceStatus.Status.ERROR);
            setControlEnabled(mainWindow, false);
        }
    }
    
    /**
     * Called on the UI thread for locale change events. Optional lets injection succeed before any
     * such event has been posted.
     */
    @Inject
    @org.eclipse.e4.core.di.annotations.Optional
    private void getNotified(@UIEventTopic(ILocaleChangeService.LOCALE_CHANGE) Locale locale) {
        // Translated texts may have different widths, so the shell is laid out again.
        mainWindow.getShell().requestLayout();
    }
    
    /**
     * Recursively enables or disables a control and all its descendants, children first. Labels
     * are skipped, so their enabled state is never changed here.
     */
    private void setControlEnabled(Control control, boolean enabled) {
        if (control instanceof Composite) {
            for (Control child : ((Composite)control).getChildren()) {
                setControlEnabled(child, enabled);
            }
        }
        if (! (control instanceof Label)) {
            control.setEnabled(enabled);
        }
    }

    /**
     * Preset profiles with default time and depth values.
     */
    private enum SelectionProfile {
        /**
         * Time in seconds, depth in centimetres, and the MainMessages field name for the caption.
         */
        PASSIVE(5, 5, "presetsProfilePassive"), 
        NON_SWIMMER_CHILD(10, 50, "presetsProfileNonSwimmerChild"), 
        SWIMMER_CHILD(20, 60, "presetsProfileSwimmerChild"), 
        NON_SWIMMER_ADUlT(10, 80, "presetsProfileNonSwimmerAdult"), 
        SWIMMER_ADUlT(20, 80, "presetsProfileSwimmerAdult");

        private int time;
        private int depth;
        /* Name of the MainMessages field holding the profile's display text. */
        private String label;

        /**
         * Depth is stored in centimetres; getDepth converts it when read.
         */
        SelectionProfile(int time, int depth, String label) {
            this.time = time;
            this.depth = depth;
            this.label = label;
        }

        /**
         * Seconds, compared directly with the time slider value.
         */
        public int getTime() {
            return this.time;
        }

        /** Depth in the units of the current locale. */
        public int getDepth() {
            return LocaleUtil.cmToCurrentUnits(depth);
        }

        /**
         * A field name used for the reflective lookup in createPresetsGroup, not display text.
         */
        public String getLabel() {
            return this.label;
        }
    }
}
