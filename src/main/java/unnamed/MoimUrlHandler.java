/*
 * Lazily created singleton that registers itself with BaseScreen as the handler for "moim" URLs
 * and keeps a list of registered peers. handleUrl strips the "moim:" prefix and picks an action by
 * the command's prefix, passing any text after "?" to StringUtil.parseParams with a tab separator,
 * then calls Dispatcher or Client. register and resolveObject hand out a Cell as an opaque handle.
 * The static helpers cast that handle back to Cell, so any other object makes them throw
 * ClassCastException.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class MoimUrlHandler implements Identifiable
{
    public static MoimUrlHandler   instance;
    /**
     * Holds PeerInfo objects, guarded by synchronizing on the vector itself.
     */
    private Vector             peers;
    
    /**
     * The instance field is set before registration, so getInstance returns this object once
     * construction finishes.
     */
    private MoimUrlHandler() {
        this.peers = new Vector();
        MoimUrlHandler.instance = this;
        BaseScreen.registerUrlHandler( "moim", this );
    }
    
    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized MoimUrlHandler getInstance() {
        if ( MoimUrlHandler.instance == null ) {
            new MoimUrlHandler();
        }
        return MoimUrlHandler.instance;
    }
    
    /**
     * Sample sessions get null. Otherwise the account is looked up or created, and a Cell is built
     * and the account refreshed when the account has none yet. The result is read back from the
     * account, not from the new Cell object.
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
     * Removes the first element equal to peer; unknown objects are ignored.
     */
    public final void unregister( final Object peer ) {
        synchronized ( this.peers ) {
            final int index;
            // indexOf matches by equals, so an equal but distinct object also removes the stored
            // entry.
            if ( ( index = this.peers.indexOf( peer ) ) >= 0 ) {
                this.peers.removeElementAt( index );
            }
        }
    }
    
    /**
     * peer must be a PeerInfo. An already registered peer returns its stored handle; a new one
     * gets an account with field 0 empty and field 1 set to title, and the new Cell is returned.
     */
    public final Object register( final String title, final Object peer ) {
        // Shares the lock with unregister, so the lookup and the add happen as one step.
        synchronized ( this.peers ) {
            final int index;
            if ( ( index = this.peers.indexOf( peer ) ) >= 0 ) {
                // The stored element, not the argument, supplies the handle.
                return ( ( PeerInfo )this.peers.elementAt( index ) ).handle;
            }
            // A peer that is not a PeerInfo throws ClassCastException here, after the lookup finds
            // no match.
            final PeerInfo peerInfo = ( PeerInfo )peer;
            final AccountInfo accountInfo;
            ( accountInfo = new AccountInfo() ).setField( ( byte )0, "" );
            accountInfo.setField( ( byte )1, title );
            accountInfo.setPeer( peerInfo );
            accountInfo.setFlag( ( byte )1, ( byte )1 );
            final Cell cell = new Cell( accountInfo );
            // The peer is only added after the Cell is built, so a failing constructor leaves the
            // list unchanged.
            this.peers.addElement( peerInfo );
            return cell;
        }
    }
    
    public static void setEnabled( final Object handle, final boolean enabled ) {
        ( ( Cell )handle ).model.enabled = enabled;
    }
    
    /**
     * Finishes the Cell first, then refreshes the account the Cell holds.
     */
    public static void applyAndRelease( final Object handle, final boolean clear ) {
        ( ( Cell )handle ).finish( clear );
        Client.getInstance().refresh( ( ( Cell )handle ).getAccount() );
    }
    
    public static void setMode( final Object handle, final byte mode ) {
        ( ( Cell )handle ).setMode( mode );
    }
    
    public static void finishHandle( final Object handle ) {
        ( ( Cell )handle ).release();
    }
    
    public static void setItems( final Object handle, final Vector items ) {
        ( ( Cell )handle ).model.setItems( items );
    }
    
    /**
     * Returns false only for a URL without the "moim:" prefix or with nothing after it. Any other
     * command returns true, even one that matches no branch.
     */
    public final boolean handleUrl( final String url ) {
        if ( !StringUtil.startsWith( url, "moim:" ) ) {
            return false;
        }
        String command;
        if ( StringUtil.isEmpty( command = url.substring( "moim:".length() ) ) ) {
            return false;
        }
        // Matching is by prefix, so "ShowMainX" also takes this branch.
        if ( StringUtil.startsWith( command, "ShowMain" ) ) {
            Byte type = null;
            // Parameters are parsed only when text follows "ShowMain?". A missing or non-numeric
            // "type" leaves type null.
            if ( command.length() > "ShowMain?".length() ) {
                final Hashtable params = new Hashtable();
                StringUtil.parseParams( command.substring( "ShowMain?".length() ), params, "\t" );
                try {
                    type = new Byte( Byte.parseByte( ( String )params.get( "type" ) ) );
                }
                catch ( Exception e ) {
                }
            }
            Dispatcher.getInstance().selectType( type );
            Dispatcher.getInstance().show();
        }
        else if ( StringUtil.startsWith( command, "ShowAccountList" ) ) {
            final Hashtable params = new Hashtable();
            // The exact command shows the list and returns. Anything longer is parsed from the
            // position after "ShowAccountList?".
            if ( "ShowAccountList".equals( command ) ) {
                Dispatcher.getInstance().showAccountList();
                return true;
            }
            StringUtil.parseParams( command.substring( "ShowAccountList?".length() ), params, "\t" );
            try {
                // A "showTypes" value that is present and not "0" also opens the account types. A
                // missing value or "0" opens the list only.
                if ( params.get( "showTypes" ) != null && !"0".equals( params.get( "showTypes" ) ) ) {
                    Dispatcher.getInstance().showAccountList();
                    Dispatcher.getInstance().showAccountTypes();
                }
                else {
                    Dispatcher.getInstance().showAccountList();
                }
            }
            catch ( Exception e ) {
            }
        }
        else if ( StringUtil.startsWith( command, "RefreshAccountList" ) ) {
            Dispatcher.getInstance().refreshAccountList();
        }
        else if ( StringUtil.startsWith( command, "ShowAllContacts" ) ) {
            Client.getInstance().showAllContacts();
        }
        else if ( StringUtil.startsWith( command, "DelAccount" ) ) {
            // -1 marks a type that was not given, so an actual -1 or an unparsable type skips the
            // deletion.
            byte accountType = -1;
            String accountId = null;
            if ( command.length() > "DelAccount?".length() ) {
                final Hashtable params = new Hashtable();
                StringUtil.parseParams( command.substring( "DelAccount?".length() ), params, "\t" );
                try {
                    accountType = Byte.parseByte( ( String )params.get( "AccountType" ) );
                    accountId = ( String )params.get( "AccountID" );
                }
                catch ( Exception e ) {
                }
                AccountEntry account;
                // Deletion needs a non-empty AccountID, a type and a matching account. The account
                // is logged out before it is removed.
                if ( !StringUtil.isEmpty( accountId ) && accountType != -1 && ( account = Dispatcher.getInstance().findAccount( accountType, accountId ) ) != null ) {
                    Dispatcher.getInstance().logout( account );
                    Dispatcher.getInstance().removeAccount( account, true );
                }
            }
        }
        return true;
    }
}
