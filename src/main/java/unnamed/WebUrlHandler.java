package unnamed;

import java.util.Hashtable;

/**
 * Handles http, https, moapp and moweb urls; moapp requests are tracked in two maps that are kept
 * in step, url to request and request to url.
 */
public final class WebUrlHandler implements Identifiable
{
    public  static WebUrlHandler    instance;
    private Hashtable           handlesByUrl;
    private Hashtable           urlsByHandle;
    public static final String[] QUALITY_LABELS;
    
    static {
        // Indexed by MailService.imageQuality; values outside 0..2 make getImageQualityLabel
        // throw.
        QUALITY_LABELS = new String[] { "+----", "+++--", "+++++" };
    }
    
    private WebUrlHandler() {
        this.handlesByUrl = new Hashtable();
        this.urlsByHandle = new Hashtable();
        WebUrlHandler.instance = this;
        BaseScreen.registerUrlHandler( "http", this );
        BaseScreen.registerUrlHandler( "https", this );
        BaseScreen.registerUrlHandler( "moapp", this );
        BaseScreen.registerUrlHandler( "moweb", this );
    }
    
    public static synchronized WebUrlHandler getInstance() {
        if ( WebUrlHandler.instance == null ) {
            new WebUrlHandler();
        }
        return WebUrlHandler.instance;
    }
    
    /**
     * Any previous request passed as o is released before a new one is opened for s.
     */
    public static Object createBrowser( final Object o, final String s, final boolean uiMode ) {
        if ( o instanceof HttpRequest ) {
            HttpRequest.release( ( HttpRequest )o );
        }
        final HttpRequest instanceForUrl;
        ( instanceForUrl = HttpRequest.create( uiMode ) ).open( null, s, 0, null );
        return instanceForUrl;
    }
    
    public static void closeBrowser( final Object o ) {
        if ( o == null ) {
            return;
        }
        HttpRequest.release( ( HttpRequest )o );
    }
    
    /**
     * Removing from both maps keeps them matched; a null or unknown request is ignored.
     */
    public final void unregisterHandle( final HttpRequest httpRequest ) {
        if ( httpRequest == null ) {
            return;
        }
        final Object s;
        if ( ( s = this.urlsByHandle.remove( httpRequest ) ) != null ) {
            this.handlesByUrl.remove( s );
        }
    }
    
    public final boolean handleUrl( final String s ) {
        if ( StringUtil.startsWith( s, "http:" ) || StringUtil.startsWith( s, "https:" ) ) {
            MailService.getInstance();
            HttpRequest.openUrl( s, true );
            return true;
        }
        if ( StringUtil.startsWith( s, "moapp:" ) ) {
            // a new request replaces the one still open for the same url
            final HttpRequest httpRequest;
            // A new moapp request replaces and closes the one still open for the same url.
            if ( ( httpRequest = ( HttpRequest )this.handlesByUrl.remove( s ) ) != null ) {
                httpRequest.close( false );
            }
            final HttpRequest instance = HttpRequest.create( true );
            this.handlesByUrl.put( s, instance );
            this.urlsByHandle.put( instance, s );
            // The target gets the url without its prefix, e.g. "moapp:abc" gives "abc".
            final String substring = s.substring( "moapp:".length() );
            instance.document.setUrl( substring );
            instance.start();
            return true;
        }
        if ( StringUtil.startsWith( s, "moweb:" ) ) {
            // moweb urls are accepted and otherwise ignored.
            return true;
        }
        return false;
    }
    
    public static String getImageQualityLabel() {
        return WebUrlHandler.QUALITY_LABELS[MailService.imageQuality];
    }
    
    public static BoxWidget createQualityOption() {
        return new BoxWidget( null, Lang.get( "Image Quality" ), null, WebUrlHandler.QUALITY_LABELS, null, MailService.imageQuality  );
    }
    
    public static void setImageQuality( final BoxWidget boxWidget ) {
        MailService.imageQuality = boxWidget.selectedIndex;
        // The index is persisted under WEB_IMAGE_QUALITY_IDX.
        ConfigStore.putAndSave( "WEB_IMAGE_QUALITY_IDX", String.valueOf( MailService.imageQuality ) );
    }
}
