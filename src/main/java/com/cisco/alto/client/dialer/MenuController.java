/*
 * Drives an overlay menu bar of five call-control buttons, a keypad and a volume slider for a
 * proximity client session. The constructor wires the click handlers and registers a client
 * listener whose call, presentation and availability callbacks rebuild the bar through
 * updateButtonVisuals, which first picks and styles the visible buttons and then resizes them to
 * fit the screen. Visibility is tracked in menuVisible and driven by showMenu, hideMenu and a
 * Handler-posted runnable that hides the bar five seconds later when timing out is enabled and the
 * keypad is closed. Button clicks and slider moves restart that timer and pass the action on to
 * the MenuClickListener or the client. Call unregisterListeners when done so the client stops
 * calling back into this controller.
 */
package com.cisco.alto.client.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;

import com.cisco.alto.client.presentation.MenuPosition;
import com.cisco.alto.common.Util;
import com.cisco.proximity.client.ProximityClient;
import com.cisco.proximity.client.ProximityClientAdapter;
import com.cisco.proximity.client.R;
import com.cisco.proximity.client.protocol2.response.CallStatusInfo;
import com.cisco.splunk.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also receives keypad key presses and volume slider positions, as the listener handed to the
 * keypad and slider controllers it creates.
 */
public class MenuController implements KeypadListener, VolumeSliderListener
{
    private static final String LOG_TAG = "Alto " + MenuController.class.getSimpleName();

    /**
     * Opacity from 0 to 255 applied to each button's gradient shape; 216 leaves the background
     * partly see-through.
     */
    private static final int BACKGROUND_ALPHA = 216;
    /**
     * Delay between the latest show or interaction and the automatic hide.
     */
    private static final long TIMEOUT_DURATION = 5000; // ms
    /**
     * Every menu button; configureMenuBar hides any member that is not chosen for the current call
     * state.
     */
    private final Set<Button> allButtons;

    /**
     * Posted to handler with a delay and removed in stopMenuTimer; it must stay the same object so
     * removeCallbacks matches what was posted.
     */
    private Runnable hideMenuRunnable;

    /**
     * Icon drawable resource for each button, layered over the generated background in
     * getButtonBackground.
     */
    private final Map<Button, Integer> icons;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds this
     * controller.
     */
    private final Handler handler;
    private final Button endButton;
    private final Button snapshotButton;
    private final Button addButton;
    private final Button muteButton;
    private final Button keypadButton;
    private final View systemBar;
    private final View menuBar;

    private final KeypadController keypadController;

    private final Context context;

    private final MenuClickListener menuClickListener;
    private final ProximityClient proximityClient;
    /**
     * When false the timer is never posted and hideMenuFromTimer does nothing, so the menu stays
     * until hidden explicitly.
     */
    private boolean shouldTimeOut = true;
    /**
     * Starts true and follows showMenu and hideMenu calls, not the views' actual visibility.
     */
    private boolean menuVisible = true;

    private final ProximityClientAdapter proximityClientAdapter;

    private final VolumeSliderController volumeSliderController;


    /**
     * The allButtons and icons initializers run after every button field is assigned, since their
     * double-brace blocks read those fields and would store nulls if moved above them.
     */
    public MenuController(View systemBar,
                          View menuBar,
                          View keypadLayout,
                          View keypadArrow,
                          View volumeSliderLayoutHorizontal,
                          View volumeSliderLayoutVertical,
                          Context context,
                          ProximityClient proximityClient,
                          MenuClickListener menuClickListener)
    {
        this.systemBar = systemBar;
        this.menuBar = menuBar;

        // Passes this as the slider listener, so slider moves arrive in onSliderPositionSet.
        this.volumeSliderController = new VolumeSliderController(volumeSliderLayoutHorizontal, volumeSliderLayoutVertical, this);

        this.context = context;
        this.menuClickListener = menuClickListener;

        this.proximityClient = proximityClient;

        this.handler = new Handler();
        // Timer callback; it hides only if the conditions in hideMenuFromTimer still hold when it
        // fires.
        this.hideMenuRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                hideMenuFromTimer();
            }
        };

        // Client events all rebuild the bar, except mute and volume, which update only their own
        // control.
        this.proximityClientAdapter = new ProximityClientAdapter()
        {
            @Override public void presentationStateChanged( boolean isPresenting )
            {
                updateButtonVisuals();
            }

            @Override public void callStatusChanged( List<CallStatusInfo> sites, int maxNumberOfCalls )
            {
                updateButtonVisuals();
            }

            @Override
            public void muteStateChanged( boolean isMuted )
            {
                setMuteButtonState( isMuted );
            }

            @Override public void serviceAvailabilityChanged( boolean isCallControlAvailable,
                                                              boolean isShareFromClientAvailable,
                                                              boolean isShareToClientAvailable )
            {
                updateButtonVisuals();
            }

            @Override public void volumeChanged( int volume )
            {
                volumeSliderController.setVolumePosition( volume );
            }
        };

        // Registered here and removed only in unregisterListeners.
        this.proximityClient.addProximityClientListener( proximityClientAdapter );

        this.endButton = (Button) menuBar.findViewById( R.id.menubar_end );
        this.endButton.setOnClickListener( new View.OnClickListener()
        {
            @Override public void onClick( View view )
            {
                onEndClicked();
            }
        } );

        this.snapshotButton = (Button) menuBar.findViewById( R.id.menubar_snapshot );
        this.snapshotButton.setOnClickListener( new View.OnClickListener()
        {
            @Override public void onClick( View view )
            {
                onSnapshotClicked();
            }
        } );

        this.addButton = (Button) menuBar.findViewById( R.id.menubar_add );
        this.addButton.setOnClickListener( new View.OnClickListener()
        {
            @Override public void onClick( View view )
            {
                onAddClicked();
            }
        } );

        this.muteButton = (Button) menuBar.findViewById( R.id.menubar_mute );
        this.muteButton.setOnClickListener( new View.OnClickListener()
        {
            @Override public void onClick( View view )
            {
                onMuteClicked();
            }
        } );
        // Seeds the mute highlight from the client so the button is correct before any mute
        // callback arrives.
        setMuteButtonState( proximityClient.isMuted() );

        this.keypadButton = (Button) menuBar.findViewById( R.id.menubar_keypad );
        this.keypadButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                onKeypadClicked();
            }
        });

        // Receives this as its key listener, so key presses reach keypadClicked.
        this.keypadController = new KeypadController( this, (GridLayout) keypadLayout, keypadArrow, this.keypadButton );

        // Anonymous HashSet subclass filled by an instance initializer, which runs after the
        // button fields above are set.
        this.allButtons = new HashSet<Button>()
        {{
                add( addButton );
                add( muteButton );
                add( endButton );
                add( keypadButton );
                add( snapshotButton );
            }};

        // Every button in allButtons needs an entry here: getButtonBackground takes an int, so a
        // missing entry would unbox null and throw.
        this.icons = new HashMap<Button, Integer>()
        {{
                put( addButton, R.drawable.cc_add_icon );
                put( snapshotButton, R.drawable.cc_snapshot_icon );
                put( muteButton, R.drawable.cc_mute_icon );
                put( endButton, R.drawable.end_call_btn );
                put( keypadButton, R.drawable.cc_dtmf_icon );

            }};
    }

    /**
     * Toggles first and then reads the new state, so the keypad button's activated highlight
     * matches the keypad.
     */
    private void onKeypadClicked()
    {
        this.keypadController.toggleKeypadVisibility();
        this.keypadButton.setActivated( this.keypadController.isKeypadVisible() );

        resetMenuTimerIfEnabled();
    }

    /**
     * The activated state selects the blue gradient layer in the button's state list background;
     * the content description gives accessibility services the same state.
     */
    private void setMuteButtonState( boolean isMuted )
    {
        this.muteButton.setActivated( isMuted );

        if( isMuted )
        {
            this.muteButton.setContentDescription( "Mute button, activated" );
        }
        else
        {
            this.muteButton.setContentDescription( "Mute button, not activated" );
        }

        Log.d( LOG_TAG, "Setting mute button to " + isMuted );
    }

    /**
     * On a change, showMenu makes the bar visible and posts the timer only if the new setting
     * enables it; with no change it just refreshes the buttons and leaves visibility and any
     * pending timer alone. A timer posted before switching to false ends without hiding, because
     * hideMenuFromTimer rechecks the flag.
     */
    public void setShouldTimeOut( boolean shouldTimeOut )
    {
        boolean shouldTimeoutWasChanged = this.shouldTimeOut != shouldTimeOut;
        this.shouldTimeOut = shouldTimeOut;

        if( shouldTimeoutWasChanged )
        {
            showMenu();
        }
        else
        {
            updateButtonVisuals();
        }
    }

    /**
     * Each bar action passes the click to the listener and then restarts the hide timer, so the
     * bar stays up for a full timeout after use.
     */
    private void onSnapshotClicked()
    {
        this.menuClickListener.onSnapshotClicked();

        resetMenuTimerIfEnabled();
    }

    private void onEndClicked()
    {
        this.menuClickListener.onEndClicked();

        resetMenuTimerIfEnabled();
    }

    private void onAddClicked()
    {
        this.menuClickListener.onAddClicked();

        resetMenuTimerIfEnabled();
    }

    /**
     * Sets the highlight to the opposite of the client's current mute state before the listener
     * acts, so it shows the expected result at once; a later muteStateChanged callback overwrites
     * it with the reported value.
     */
    private void onMuteClicked()
    {
        muteButton.setActivated( !this.proximityClient.isMuted() );

        this.menuClickListener.onMuteClicked();

        resetMenuTimerIfEnabled();
    }

    /**
     * Removing before posting drops the earlier pending hide, so the timeout counts from this
     * interaction.
     */
    private void resetMenuTimerIfEnabled()
    {
        Log.d( LOG_TAG, "Resetting menu timer" );
        stopMenuTimer();

        startMenuTimerIfEnabled();
    }

    /**
     * While the keypad is open the timed hide is skipped and not reposted, so the menu stays until
     * another interaction restarts the timer or something hides it.
     */
    private void hideMenuFromTimer()
    {
        if( this.shouldTimeOut && !this.keypadController.isKeypadVisible() )
        {
            hideMenu();
        }
    }

    /**
     * Cancels the timer, hides both bars and the slider, closes the keypad and clears its
     * highlight, so a later show starts with the keypad closed.
     */
    public void hideMenu()
    {
        stopMenuTimer();
        menuVisible = false;
        systemBar.setVisibility( View.GONE );
        menuBar.setVisibility( View.GONE );

        this.volumeSliderController.setVisibility( View.GONE );

        this.keypadController.hideIfVisible();
        this.keypadButton.setActivated( false );
    }

    private void stopMenuTimer()
    {
        Log.d( LOG_TAG, "Stopping menu timer" );
        handler.removeCallbacks( hideMenuRunnable );
    }

    /**
     * Rebuilds the buttons before making the bars visible; the slider is shown only when call
     * control is enabled.
     */
    public void showMenu()
    {
        startMenuTimerIfEnabled();
        menuVisible = true;
        updateButtonVisuals();
        systemBar.setVisibility( View.VISIBLE );
        menuBar.setVisibility( View.VISIBLE );

        this.volumeSliderController.setVisibility( proximityClient.isCallControlEnabled() ? View.VISIBLE : View.GONE );
    }

    /**
     * Does nothing when timing out is disabled, so no hide is queued then.
     */
    private void startMenuTimerIfEnabled()
    {
        if( this.shouldTimeOut )
        {
            Log.d( LOG_TAG, "Starting menu timer" );
            handler.postDelayed( hideMenuRunnable, TIMEOUT_DURATION );
        }
    }

    /**
     * Button selection must run first, because the resize step reads the visibility that
     * configureMenuBar sets.
     */
    private void updateButtonVisuals()
    {
        configureMenuBar();
        makeButtonsSmallerIfWiderThanScreen();
    }

    /**
     * Does nothing while the client is disconnected, leaving the last layout. Otherwise it picks
     * buttons from two facts, whether there are snapshots or a presentation and whether a call is
     * connecting, active or absent, then removes buttons whose services are off, and styles the
     * rest so the outer ones get rounded corners. Example: presenting, in call, API 2, call
     * control and share-to-client on, capacity not reached gives Add, Snapshot, Mute, Keypad, End,
     * with Add LEFT, End RIGHT and the others MIDDLE.
     */
    private void configureMenuBar()
    {
        if( proximityClient.isConnected() )
        {
            final List<Button> buttonsToShow = new ArrayList<Button>();

            // The snapshot button is offered only when snapshots exist or a presentation is
            // running.
            if( !( proximityClient.getSnapshotCache().hasSnapshots() || proximityClient.isPresenting() ) )
            {
                if( proximityClient.isCallConnecting() )
                {
                    Log.d( LOG_TAG, "MenubarConfigured: Not presenting and call connecting" );
                    buttonsToShow.add( addButton );
                    buttonsToShow.add( muteButton );
                    buttonsToShow.add( endButton );

                    addButton.setText( "Add" );

                    this.keypadController.hideIfVisible();
                }
                else if( proximityClient.inCall() )
                {
                    Log.d( LOG_TAG, "MenubarConfigured: Not presenting and in call" );
                    buttonsToShow.add( addButton );
                    buttonsToShow.add( muteButton );

                    // The keypad button needs paired system API version 2 or higher; below that an
                    // open keypad is closed.
                    int apiVersion = proximityClient.getPairedSystemInfo().getApiVersion();

                    if( apiVersion >= 2 )
                    {
                        buttonsToShow.add( keypadButton );
                    }
                    else
                    {
                        this.keypadController.hideIfVisible();
                    }

                    buttonsToShow.add( endButton );
                    addButton.setText( "Add" );
                }
                else
                {
                    Log.d( LOG_TAG, "MenubarConfigured: Nothing except add button" );
                    buttonsToShow.add( addButton );
                    this.keypadController.hideIfVisible();
                }
            }
            else
            {
                if( proximityClient.isCallConnecting() )
                {
                    Log.d( LOG_TAG, "MenubarConfigured: Presenting and call connecting" );
                    buttonsToShow.add( addButton );
                    buttonsToShow.add( muteButton );
                    buttonsToShow.add( endButton );

                    addButton.setText( "Add" );

                    this.keypadController.hideIfVisible();
                }
                else if( proximityClient.inCall() )
                {
                    Log.d( LOG_TAG, "MenubarConfigured: Presenting and in call" );
                    buttonsToShow.add( addButton );
                    buttonsToShow.add( snapshotButton );
                    buttonsToShow.add( muteButton );

                    int apiVersion = proximityClient.getPairedSystemInfo().getApiVersion();

                    if( apiVersion >= 2 )
                    {
                        buttonsToShow.add( keypadButton );
                    }
                    else
                    {
                        this.keypadController.hideIfVisible();
                    }

                    buttonsToShow.add( endButton );
                    addButton.setText( "Add" );
                }
                else
                {
                    Log.d( LOG_TAG, "MenubarConfigured: Presenting and idle" );
                    buttonsToShow.add( addButton );
                    buttonsToShow.add( snapshotButton );
                    addButton.setText( "New Call" );

                    this.keypadController.hideIfVisible();
                }
            }

            // These filters run after the state choice; for example, without call control only the
            // snapshot button can remain.
            if( !proximityClient.isCallControlEnabled() )
            {
                buttonsToShow.remove( addButton );
                buttonsToShow.remove( muteButton );
                buttonsToShow.remove( endButton );
                buttonsToShow.remove( keypadButton );
            }

            if( !proximityClient.isShareToClientEnabled() )
            {
                buttonsToShow.remove( snapshotButton );
            }

            // At call capacity Add is removed in every state, including the idle case where it
            // reads New Call.
            if( proximityClient.isCallCapacityReached() )
            {
                buttonsToShow.remove( addButton );
            }

            // A single button gets SINGLE with all corners rounded; otherwise the first is LEFT,
            // the last RIGHT and any between MIDDLE. With an empty list nothing is styled and
            // every button is hidden.
            MenuPosition menuPosition = MenuPosition.MIDDLE;

            if( buttonsToShow.size() == 1 )
            {
                menuPosition = MenuPosition.SINGLE;
            }

            for( int i = 0; i < buttonsToShow.size(); i++ )
            {
                Button button = buttonsToShow.get( i );

                MenuPosition buttonMenuPosition = menuPosition;

                if( menuPosition == MenuPosition.MIDDLE )
                {
                    if( i == 0 )
                    {
                        buttonMenuPosition = MenuPosition.LEFT;
                    }
                    else if( i == buttonsToShow.size() - 1 )
                    {
                        buttonMenuPosition = MenuPosition.RIGHT;
                    }
                }

                button.setVisibility( View.VISIBLE );
                // The background is rebuilt on each pass because its corner shape depends on the
                // button's position in this pass.
                button.setBackgroundDrawable( getButtonBackground( buttonMenuPosition, icons.get( button ) ) );
            }

            // Hides every button not chosen now, including ones shown in an earlier state.
            for( Button hidden : allButtons )
            {
                if( !buttonsToShow.contains( hidden ) )
                {
                    hidden.setVisibility( View.GONE );
                }
            }

            // Runs after buttons are shown or hidden; the slider is also resynced to the client's
            // volume on every rebuild.
            this.keypadController.updateKeypadArrowPosition();

            volumeSliderController.setVolumePosition( proximityClient.getVolume() );
        }
    }

    /**
     * If the visible buttons at their dimension width would reach the screen width, each gets an
     * equal integer share. For example, 5 buttons at 200 px on a 900 px screen total 1000 px, so
     * each becomes 180 px. Otherwise each gets its dimension width back.
     */
    private void makeButtonsSmallerIfWiderThanScreen()
    {
        // The dimension is resolved to pixels for the current density and truncated to an int.
        int defaultButtonWidth = (int) context.getResources().getDimension( R.dimen.menubar_button_width );
        // The context must be an Activity; the cast below throws otherwise.
        DisplayMetrics metrics = new DisplayMetrics();
        ( ( Activity ) context ).getWindowManager().getDefaultDisplay().getMetrics( metrics );
        int screenWidth = metrics.widthPixels;

        // This order differs from the bar order in configureMenuBar, but only the count affects
        // the width.
        List<Button> visibleButtons = new ArrayList<Button>();

        if( addButton.getVisibility() == View.VISIBLE )
        {
            visibleButtons.add( addButton );
        }

        if( muteButton.getVisibility() == View.VISIBLE )
        {
            visibleButtons.add( muteButton );
        }

        if( snapshotButton.getVisibility() == View.VISIBLE )
        {
            visibleButtons.add( snapshotButton );
        }

        if( keypadButton.getVisibility() == View.VISIBLE )
        {
            visibleButtons.add( keypadButton );
        }

        if( endButton.getVisibility() == View.VISIBLE )
        {
            visibleButtons.add( endButton );
        }

        // With no visible button the product is 0, below any positive screen width, so the else
        // branch runs over an empty list and the division is never reached.
        if( ( visibleButtons.size() * defaultButtonWidth ) >= screenWidth )
        {
            // Integer division can leave a few pixels unused: 1000 px over 3 buttons gives 333
            // each, with 1 px spare.
            int newButtonWidth = screenWidth / visibleButtons.size();
            Log.d( LOG_TAG, "Menubar is wider than screen. Shrinking button width to: " + newButtonWidth + "px." );

            for( Button button : visibleButtons )
            {
                ViewGroup.LayoutParams params = button.getLayoutParams();

                // The same params object is changed and then set again, so the button requests a
                // new layout.
                params.width = newButtonWidth;

                button.setLayoutParams( params );
            }
        }
        else
        {
            for( Button button : visibleButtons )
            {
                ViewGroup.LayoutParams params = button.getLayoutParams();

                params.width = defaultButtonWidth;

                button.setLayoutParams( params );
            }
        }
    }

    /**
     * Builds a state list of three layered drawables that share corner radii and icon and differ
     * only in gradient colours.
     */
    private StateListDrawable getButtonBackground( MenuPosition menuPosition, int iconResId )
    {
        // A 10 dp corner radius converted to pixels for this screen.
        int buttonRadius = Util.dipToPx( context, 10 );

        // Radii applied to both corners on the left and on the right side respectively
        int leftRadius = 0,
                rightRadius = 0;


        // MIDDLE falls to default and keeps square corners.
        switch( menuPosition )
        {
            case LEFT:
                leftRadius = buttonRadius;
                break;
            case RIGHT:
                rightRadius = buttonRadius;
                break;
            case SINGLE:
                leftRadius = buttonRadius;
                rightRadius = buttonRadius;
                break;
            default:
                break;
        }

        String normalGradientStartColor = "#111111";
        String normalGradientEndColor = "#111111";
        String pressedGradientStartColor = "#000000";
        String pressedGradientEndColor = "#333333";
        String activeGradientStartColor = "#009ddc";
        String activeGradientEndColor = "#1ab7f6";

        int gradientHeight = (int) context.getResources().getDimension( R.dimen.menubar_button_height );

        LayerDrawable stateNormal = getLayerDrawable(
                leftRadius,
                rightRadius,
                normalGradientStartColor,
                normalGradientEndColor,
                iconResId,
                gradientHeight );

        LayerDrawable statePressed = getLayerDrawable(
                leftRadius,
                rightRadius,
                pressedGradientStartColor,
                pressedGradientEndColor,
                iconResId,
                gradientHeight );

        LayerDrawable stateActive = getLayerDrawable(
                leftRadius,
                rightRadius,
                activeGradientStartColor,
                activeGradientEndColor,
                iconResId,
                gradientHeight );

        // States are matched in the order added and the first match wins, so a pressed button
        // shows the pressed look even while activated; the wildcard must stay last or it would
        // match before the others.
        StateListDrawable background = new StateListDrawable();
        background.addState( new int[]{android.R.attr.state_pressed}, statePressed );
        background.addState( new int[]{android.R.attr.state_activated}, stateActive );
        background.addState( StateSet.WILD_CARD, stateNormal );
        return background;
    }

    /**
     * Stacks, bottom to top, a rounded gradient rectangle, the button icon and a transparent
     * rectangle whose only role is its top padding.
     */
    private LayerDrawable getLayerDrawable( int leftRadius,
                                            int rightRadius,
                                            String gradientStartColor,
                                            String gradientEndColor,
                                            int iconResId,
                                            int gradientHeight )
    {
        // RoundRectShape takes x,y pairs clockwise from the top-left corner: top-left and
        // bottom-left use leftRadius, top-right and bottom-right use rightRadius.
        float[] shapeRadius = new float[]
        {
                leftRadius, leftRadius,
                rightRadius, rightRadius,
                rightRadius, rightRadius,
                leftRadius, leftRadius
        };

        // Null inset and inner radii give a solid shape with no hole.
        RoundRectShape rRect = new RoundRectShape( shapeRadius, null, null );

        ShapeDrawable roundedRectDrawable = new ShapeDrawable( rRect );
        // A vertical gradient from y = 0 to the button height; REPEAT tiles it past that height.
        Shader shader = new LinearGradient( 0, 0, 0, gradientHeight, new int[]
                {
                        Color.parseColor( gradientStartColor ),
                        Color.parseColor( gradientEndColor )
                }, null, Shader.TileMode.REPEAT );

        roundedRectDrawable.getPaint().setShader( shader );
        // The alpha set after the shader still applies, drawing the gradient at 216/255 opacity.
        roundedRectDrawable.getPaint().setAlpha( BACKGROUND_ALPHA );
        // The cast throws if the icon resource does not load as a bitmap drawable.
        BitmapDrawable iconDrawable = (BitmapDrawable) context.getResources().getDrawable( iconResId );

        RectShape rectShape = new RectShape();
        ShapeDrawable textDrawable = new ShapeDrawable( rectShape );

        // Both stops are fully transparent, so this layer draws nothing.
        shader = new LinearGradient( 0, 0, 0, gradientHeight, new int[]
                {
                        0x00000000, 0x00000000
                }, null, Shader.TileMode.REPEAT );

        textDrawable.getPaint().setShader( shader );
        // The layer stack passes this top padding on to the Button, which pushes its text down by
        // the menubar_text_padding dimension.
        textDrawable.setPadding( 0, (int) context.getResources().getDimension( R.dimen.menubar_text_padding ), 0, 0 );

        Drawable[] layers = new Drawable[]
        {
                roundedRectDrawable,
                iconDrawable,
                textDrawable,
        };

        return new LayerDrawable( layers );
    }

    public boolean isMenuVisible()
    {
        return menuVisible;
    }

    /**
     * Uses menuVisible, so after a timed hide the next toggle shows the menu again.
     */
    public void toggleVisibility()
    {
        if( isMenuVisible() )
        {
            hideMenu();
        }
        else
        {
            showMenu();
        }
    }

    /**
     * Stops client callbacks to this controller; views and any pending hide timer are left as they
     * are.
     */
    public void unregisterListeners()
    {
        this.proximityClient.removeProximityClientListener( proximityClientAdapter );
    }

    /**
     * Passes keys on unchanged; key presses do not restart the hide timer, though an open keypad
     * already blocks the timed hide.
     */
    @Override public void keypadClicked( String key )
    {
        Log.d( LOG_TAG, "Keypad clicked. Key = " + key );
        this.menuClickListener.onKeypadKeyClicked( key );
    }

    public KeypadController getKeypadController()
    {
        return keypadController;
    }

    /**
     * Relays the new configuration to the slider, then rebuilds the buttons so widths follow the
     * new screen width.
     */
    public void setMenuBarOrientation( Configuration newConfig )
    {
        Log.d( LOG_TAG, "Menubar orientation changed" );

        volumeSliderController.setVolumeSliderOrientation( newConfig );

        updateButtonVisuals();
    }

    /**
     * The timer restarts before the volume is sent, so the menu stays while the slider is in use.
     */
    @Override
    public void onSliderPositionSet( int volume )
    {
        resetMenuTimerIfEnabled();

        proximityClient.setVolume( volume );
    }
}
