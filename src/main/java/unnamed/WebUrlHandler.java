/*
 * Lazily created singleton registered with BaseScreen for the http, https, moapp and moweb
 * schemes. Web addresses are opened through HttpRequest.openUrl. A moapp URL starts a request on
 * the text after the prefix and records it in two maps, so it can be found by URL or by request.
 * moweb URLs are accepted with no action. Static helpers also open and release browser requests
 * and read or save the image quality index held in MailService.imageQuality.
 */
package unnamed;

import java.util.Hashtable;

public final class WebUrlHandler implements Identifiable
{
    public  static WebUrlHandler    instance;
    /**
     * Kept in step with urlsByHandle. unregisterHandle removes the matching entry from both.
     */
    private Hashtable           handlesByUrl;
    private Hashtable           urlsByHandle;
    public static final String[] QUALITY_LABELS;
    
    static {
        // Indexed by MailService.imageQuality, from 0 to 2.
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
     * Any previous request passed as previous is released before a new one is opened for url.
     */
    public static Object createBrowser( final Object previous, final String url, final boolean uiMode ) {
        // A null or non-HttpRequest previous value is ignored.
        if ( previous instanceof HttpRequest ) {
            HttpRequest.release( ( HttpRequest )previous );
        }
        final HttpRequest request;
        ( request = HttpRequest.create( uiMode ) ).open( null, url, 0, null );
        return request;
    }
    
    public static void closeBrowser( final Object request ) {
        if ( request == null ) {
            return;
        }
        HttpRequest.release( ( HttpRequest )request );
    }
    
    public final void unregisterHandle( final HttpRequest httpRequest ) {
        // Null or unknown requests leave both maps unchanged.
        if ( httpRequest == null ) {
            return;
        }
        final Object url;
        if ( ( url = this.urlsByHandle.remove( httpRequest ) ) != null ) {
            this.handlesByUrl.remove( url );
        }
    }
    
    public final boolean handleUrl( final String url ) {
        if ( StringUtil.startsWith( url, "http:" ) || StringUtil.startsWith( url, "https:" ) ) {
            MailService.getInstance();
            HttpRequest.openUrl( url, true );
            return true;
        }
        if ( StringUtil.startsWith( url, "moapp:" ) ) {
            final HttpRequest httpRequest;
            // An earlier request for the same URL is closed and replaced, so handlesByUrl holds
            // one request per URL.
            if ( ( httpRequest = ( HttpRequest )this.handlesByUrl.remove( url ) ) != null ) {
                httpRequest.close( false );
            }
            final HttpRequest request = HttpRequest.create( true );
            this.handlesByUrl.put( url, request );
            this.urlsByHandle.put( request, url );
            // For example, "moapp:x" loads "x".
            final String target = url.substring( "moapp:".length() );
            request.document.setUrl( target );
            request.start();
            return true;
        }
        // Returns true so the URL counts as handled, with no action taken.
        if ( StringUtil.startsWith( url, "moweb:" ) ) {
            return true;
        }
        return false;
    }
    
    public static String getImageQualityLabel() {
        // An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return WebUrlHandler.QUALITY_LABELS[MailService.imageQuality];
    }
    
    public static BoxWidget createQualityOption() {
        return new BoxWidget( null, Lang.get( "Image Quality" ), null, WebUrlHandler.QUALITY_LABELS, null, MailService.imageQuality  );
    }
    
    public static void setImageQuality( final BoxWidget boxWidget ) {
        // The selected index is applied at once and saved as text under WEB_IMAGE_QUALITY_IDX.
        MailService.imageQuality = boxWidget.selectedIndex;
        ConfigStore.putAndSave( "WEB_IMAGE_QUALITY_IDX", String.valueOf( MailService.imageQuality ) );
    }
}
