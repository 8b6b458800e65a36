package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles "moim:" urls and keeps the peers registered through register. The constructor sets
 * instance and registers with BaseScreen, so getInstance creates at most one.
 */
public final class MoimUrlHandler implements Identifiable
{
    public static MoimUrlHandler   instance;
    private Vector             registeredKeys;
    
    private MoimUrlHandler() {
        this.registeredKeys = new Vector();
        MoimUrlHandler.instance = this;
        BaseScreen.registerUrlHandler( "moim", this );
    }
    
    public static synchronized MoimUrlHandler getInstance() {
        if ( MoimUrlHandler.instance == null ) {
            new MoimUrlHandler();
        }
        return MoimUrlHandler.instance;
    }
    
    /**
     * Sample sessions get null; otherwise an account entry is found or created, and a Cell is
     * built and the account refreshed when it has no view.
     */
    public static Object resolveObject( final ChatSession chatSession ) {
        if ( chatSession instanceof Sample ) {
            return null;
        }
        AccountInfo accountInfo;
        if ( ( accountInfo = Client.getInstance().find( chatSession ) ) == null ) {
            accountInfo = Client.getInstance().createEntry( chatSession );
        }
        if ( accountInfo.getCell() == null ) {
            new Cell( accountInfo );
            Client.getInstance().refresh( accountInfo );
        }
        return accountInfo.getCell();
    }
    
    /**
     * Removes the first element equal to o; unknown objects are ignored.
     */
    public final void unregister( final Object o ) {
        final Vector registeredKeys = this.registeredKeys;
        synchronized ( registeredKeys ) {
            final int index;
            if ( ( index = this.registeredKeys.indexOf( o ) ) >= 0 ) {
                this.registeredKeys.removeElementAt( index );
            }
        }
    }
    
    /**
     * o must be a PeerInfo. An already registered peer returns its stored handle; a new one gets
     * an account with field 0 empty and field 1 set to s, and the new Cell is returned.
     */
    public final Object register( final String s, final Object o ) {
        final Vector registeredKeys = this.registeredKeys;
        synchronized ( registeredKeys ) {
            final int index;
            if ( ( index = this.registeredKeys.indexOf( o ) ) >= 0 ) {
                return ( ( PeerInfo )this.registeredKeys.elementAt( index ) ).handle;
            }
            final PeerInfo peerInfo = ( PeerInfo )o;
            final AccountInfo accountInfo;
            ( accountInfo = new AccountInfo() ).setField( ( byte )0, "" );
            accountInfo.setField( ( byte )1, s );
            accountInfo.setPeer( peerInfo );
            accountInfo.setFlag( ( byte )1, ( byte )1 );
            final Cell cell = new Cell( accountInfo );
            this.registeredKeys.addElement( peerInfo );
            return cell;
        }
    }
    
    /**
     * The handle must be a Cell as returned by register.
     */
    public static void setEnabled( final Object o, final boolean enabled ) {
        ( ( Cell )o ).model.enabled = enabled;
    }
    
    /**
     * The Cell is finished before its account is refreshed.
     */
    public static void applyAndRelease( final Object o, final boolean b ) {
        ( ( Cell )o ).finish( b );
        Client.getInstance().refresh( ( ( Cell )o ).getAccount() );
    }
    
    public static void setMode( final Object o, final byte b ) {
        ( ( Cell )o ).setMode( b );
    }
    
    public static void finishHandle( final Object o ) {
        ( ( Cell )o ).release();
    }
    
    public static void setItems( final Object o, final Vector c ) {
        ( ( Cell )o ).model.setItems( c );
    }
    
    /**
     * Returns false only for other schemes or an empty remainder; every other "moim:" url, known
     * command or not, returns true.
     */
    public final boolean handleUrl( final String s ) {
        if ( !StringUtil.startsWith( s, "moim:" ) ) {
            return false;
        }
        String substring;
        if ( StringUtil.isEmpty( substring = s.substring( "moim:".length() ) ) ) {
            return false;
        }
        if ( StringUtil.startsWith( substring, "ShowMain" ) ) {
            Byte n = null;
            // Parameters after "ShowMain?" are tab separated; a missing or non-numeric type leaves
            // null for selectType.
            if ( substring.length() > "ShowMain?".length() ) {
                final Hashtable hashtable = new Hashtable();
                StringUtil.parseParams( substring.substring( "ShowMain?".length() ), hashtable, "\t" );
                try {
                    n = new Byte( Byte.parseByte( ( String )hashtable.get( "type" ) ) );
                }
                catch ( Exception e ) {
                }
            }
            Dispatcher.getInstance().selectType( n );
            Dispatcher.getInstance().show();
        }
        else if ( StringUtil.startsWith( substring, "ShowAccountList" ) ) {
            final Hashtable hashtable2 = new Hashtable();
            // The bare command shows the list; with parameters, showTypes other than "0" also
            // shows the account types.
            if ( "ShowAccountList".equals( substring ) ) {
                Dispatcher.getInstance().showAccountList();
                return true;
            }
            StringUtil.parseParams( substring.substring( "ShowAccountList?".length() ), hashtable2, "\t" );
            try {
                if ( hashtable2.get( "showTypes" ) != null && !"0".equals( hashtable2.get( "showTypes" ) ) ) {
                    Dispatcher.getInstance().showAccountList();
                    Dispatcher.getInstance().showAccountTypes();
                }
                else {
                    Dispatcher.getInstance().showAccountList();
                }
            }
            catch ( Exception ex2 ) {
            }
        }
        else if ( StringUtil.startsWith( substring, "RefreshAccountList" ) ) {
            Dispatcher.getInstance().refreshAccountList();
        }
        else if ( StringUtil.startsWith( substring, "ShowAllContacts" ) ) {
            Client.getInstance().showAllContacts();
        }
        else if ( StringUtil.startsWith( substring, "DelAccount" ) ) {
            // The account is removed only when AccountType parses and AccountID is non-empty and
            // found; it is logged out first. Without parameters nothing happens.
            byte b = -1;
            String s2 = null;
            if ( substring.length() > "DelAccount?".length() ) {
                final Hashtable hashtable3 = new Hashtable();
                StringUtil.parseParams( substring.substring( "DelAccount?".length() ), hashtable3, "\t" );
                try {
                    b = Byte.parseByte( ( String )hashtable3.get( "AccountType" ) );
                    s2 = ( String )hashtable3.get( "AccountID" );
                }
                catch ( Exception ex ) {
                }
                AccountEntry account;
                if ( !StringUtil.isEmpty( s2 ) && b != -1 && ( account = Dispatcher.getInstance().findAccount( b, s2 ) ) != null ) {
                    Dispatcher.getInstance().logout( account );
                    Dispatcher.getInstance().removeAccount( account, true );
                }
            }
        }
        return true;
    }
}
