package unnamed;

import dzebb.MainMidlet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tab-strip widget over a list of Pages; the strip is drawn and hit-tested only when there are two
 * or more pages.
 */
public final class PageSwitcher extends Widget implements PacketListener {
   /**
    * Returned by getCurrentPage when the index is out of range, so callers never get null;
    * handleKey checks for it by identity.
    */
   private static final Page emptyPage = new Page(null);
   public int currentIndex = 0;
   public Vector pages = new Vector();
   /**
    * -1 means no page is highlighted while waiting for confirmation.
    */
   private int pendingIndex = -1;

   private PageSwitcher(BaseScreen canvas) {
      super(canvas, 0);
   }

   public final Page getCurrentPage() {
      // An empty list or an out-of-range index both yield emptyPage.
      return this.currentIndex >= 0 && this.currentIndex < this.pages.size()?(Page)this.pages.elementAt(this.currentIndex):emptyPage;
   }

   private void selectPage(int index) {
      int mode;
      // Mode 2 when moving to a lower index, 1 otherwise; handleNavigation uses the same choice
      // for its step direction.
      if(this.currentIndex > index) {
         mode = 2;
      } else {
         mode = 1;
      }

      // An out-of-range index is ignored, and the mode then goes to the page that is still
      // current.
      this.setCurrentIndex(index);
      this.getCurrentPage().setMode((byte)mode);
   }

   public final void setCurrentIndex(int index) {
      if(index >= 0 && index < this.pages.size()) {
         this.currentIndex = index;
         this.resetFocus();
      }
   }

   public final void release() {
      int i;
      for(i = 0; i < this.pages.size(); ++i) {
         ((Page)this.pages.elementAt(i)).request.setActive(false);
      }

      if(super.container != null && super.container instanceof DocumentScreen) {
         Request controller;
         if((controller = ((DocumentScreen)super.container).controller) != null) {
            ScreenConfig.current.setState(controller.loadState, 0);
            controller.setEnabled(false);
         }
      }

   }

   public final void handleKey(byte mode) {
      if(!this.pages.isEmpty()) {
         Page page;
         if((page = this.getCurrentPage()) != emptyPage) {
            page.setMode(mode);
         }

      }
   }

   public final boolean handlePointer(int x, int y, boolean select) {
      // A null Graphics makes paintStrip only hit-test and return the page index under the point.
      int hit = this.paintStrip(null, x, y);
      if(hit >= 0) {
         if(select) {
            this.selectPage(hit);
         }

         return true;
      } else {
         // A point outside the strip still counts as handled when it falls in this rectangle.
         return BufferPool.isInside(x, y, 0, PlayerState.originX - KeyMapper.getSoftKeyHeight(), PlayerState.originY, KeyMapper.getSoftKeyHeight());
      }
   }

   public final boolean imagesReady() {
      for(int i = 0; i < this.pages.size(); ++i) {
         Page page = (Page)this.pages.elementAt(i);
         // Image slots 0, 1 and 2 belong to urlA, urlB and urlC; a non-empty url with an empty
         // slot means not ready.
         if(!StringUtil.isEmpty(page.urlA) && page.images[0] == null) {
            return false;
         }

         if(!StringUtil.isEmpty(page.urlB) && page.images[1] == null) {
            return false;
         }

         if(!StringUtil.isEmpty(page.urlC) && page.images[2] == null) {
            return false;
         }
      }

      return true;
   }

   public final int getPagesHeight() {
      // Matches stripHeight in paintThumbnails: a 20px image gives 24.
      return this.pages.isEmpty()?0:((Page)this.pages.firstElement()).getImage(false).getHeight() + 4;
   }

   private int paintStrip(Graphics graphics, int x, int y) {
      int offset = 0;
      if(graphics != null) {
         // Shifts drawing by the scroll offset; the same offset is undone after painting, so both
         // translations must stay paired.
         offset = graphics.getTranslateY() - PlayerState.scrollOffset;
         graphics.translate(0, -offset);
      }

      x = paintThumbnails(this.pages, this.currentIndex, this.pendingIndex, graphics, x, y);
      if(graphics != null) {
         graphics.translate(0, offset);
      }

      return x;
   }

   // Draws the page strip when graphics is given; returns the index of the page under (x, y), or -1.
   private static int paintThumbnails(Vector items, int current, int pending, Graphics graphics, int x, int y) {
      synchronized(items) {
         int count;
         // Fewer than two pages, or an invalid current index, means nothing is drawn and nothing
         // is hit.
         if((count = items.size()) <= 1 || current < 0 || current >= items.size()) {
            return -1;
         }

         int stripWidth = BaseScreen.screenWidth;
         Image currentImage;
         // Every cell is centred using the current page's image size, not its own.
         int imageWidth = (currentImage = ((Page)items.elementAt(current)).getImage(false)).getWidth();
         int imageHeight;
         int stripHeight = (imageHeight = currentImage.getHeight()) + 4;
         // Integer division: 240px over 7 pages gives 34px cells, leaving 2px at the right that no
         // cell covers.
         int cellWidth = stripWidth / count;
         // The strip sits directly above the soft-key area.
         int stripY = ScreenConfig.screenHeight - KeyMapper.getSoftKeyHeight() - stripHeight;
         int hit = -1;
         if(graphics != null) {
            GraphicsUtil.fillRect(graphics, 0, stripY, stripWidth, stripHeight, Theme.stripColor);
         }

         for(int i = 0; i < count; ++i) {
            Image image = ((Page)items.elementAt(i)).getImage(i == current);
            int cellX = i * cellWidth;
            if(BufferPool.isInside(x, y, cellX, stripY, cellWidth, stripHeight)) {
               hit = i;
            }

            if(graphics != null) {
               int cellY = stripY;
               if(i == current) {
                  GraphicsUtil.fillRect(graphics, cellX, cellY, cellWidth, stripHeight, 4473924);
               }

               // Drawn after the current-page fill, so a pending highlight on the current page
               // covers it.
               if(i == pending) {
                  GraphicsUtil.fillRect(graphics, cellX, cellY, cellWidth, stripHeight, Theme.pendingColor);
               }

               graphics.drawImage(image, cellX + (cellWidth - imageWidth) / 2, cellY + (stripHeight - imageHeight) / 2, 0);
            }
         }

         return hit;
      }
   }

   private void resetFocus() {
      this.pendingIndex = -1;
      ScreenConfig.current.refresh();
   }

   public final boolean handleNavigation(int gameAction) {
      // With a session, left/right only move the highlight and fire confirms it.
      if(MainMidlet.session != null && gameAction == Canvas.FIRE) {
         if(this.pendingIndex >= 0) {
            // Confirming the page already shown just clears the highlight.
            if(this.pendingIndex != this.currentIndex) {
               this.selectPage(this.pendingIndex);
            } else {
               this.resetFocus();
            }

            return true;
         } else {
            return false;
         }
      } else {
         byte step;
         if(gameAction == Canvas.LEFT) {
            step = -1;
         } else if(gameAction == Canvas.RIGHT) {
            step = 1;
         } else {
            step = 0;
         }

         if(step == 0) {
            this.resetFocus();
            return false;
         } else if(!ScreenConfig.current.canNavigate()) {
            // The key is consumed while navigation is blocked.
            return true;
         } else if(this.pages.size() > 1) {
            // The first step starts from the current page.
            if(this.pendingIndex < 0) {
               this.pendingIndex = this.currentIndex;
            }

            int next = this.pendingIndex + step;
            int target;
            // Without a session the index wraps; with one it clamps. With 3 pages, stepping back
            // from 0 gives 2 or 0.
            if(next < 0) {
               target = MainMidlet.session == null?this.pages.size() - 1:0;
            } else {
               target = next;
               if(next >= this.pages.size()) {
                  target = MainMidlet.session == null?0:this.pages.size() - 1;
               }
            }

            Page page;
            if((page = (Page)this.pages.elementAt(target)) != null) {
               if(MainMidlet.session != null) {
                  this.pendingIndex = target;
                  ScreenConfig.current.refresh();
               } else {
                  // Without a session the page switches at once, with no confirm step.
                  this.setCurrentIndex(target);
                  page.setMode(step < 0?(byte)2:(byte)1);
               }
            }

            return true;
         } else {
            return false;
         }
      }
   }

   public final void paint(Graphics graphics) {
      if(this.pages.size() > 1) {
         this.paintStrip(graphics, -1, -1);
      }

   }

   public final Widget createInstance(String name) {
      return new PageSwitcher(super.container);
   }

   /**
    * Every page is unlinked before any is reattached, so only pages with an editable owner end up
    * linked.
    */
   private void relinkPages() {
      int i;
      for(i = 0; i < this.pages.size(); ++i) {
         ((Page)this.pages.elementAt(i)).setLinked(false);
      }

      for(i = 0; i < this.pages.size(); ++i) {
         Page page;
         DocumentScreen owner;
         if((owner = Page.getOwner((page = (Page)this.pages.elementAt(i)).owner)) instanceof EditableScreen) {
            ((EditableScreen)owner).attach(page);
         }
      }

   }

   public PageSwitcher(BaseScreen canvas, InputStream stream) {
      this(canvas);
      BufferPool.load(stream, this);
      // Pages are relinked only once loading has finished.
      this.relinkPages();
   }

   public final void applyField(byte field, byte[] data) {
      switch(field) {
      case 1:
         // Field 1 replaces the whole list. Its first byte is the page count; empty data reads -1,
         // so no pages are added.
         this.pages.removeAllElements();
         ByteArrayInputStream stream;
         int count = (stream = new ByteArrayInputStream(data)).read();

         try {
            for(int i = 0; i < count; ++i) {
               this.pages.addElement(new Page(this, stream));
            }
         } catch (Exception e) {
            MainMidlet.log("FS.RTF: " + e);
         }
      default:
      }
   }
}
