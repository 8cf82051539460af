import javax.microedition.rms.RecordStore;

public final class GameLogic {
   public static risk eventQueue;
   public static byte[] buffer;
   public static boolean forceGc;
   public static byte[] scratch;
   public static risk altEventQueue;
   public static short stateCode;
   public static short[] stateValues;
   public static Actor focusedActor;
   public static Stage stage;
   public static boolean enabled = true;

   // Repeats a source region of the image across the given area, clipped to the target's clip rectangle.
   public static void drawTiled(Bounds image, short stepX, short stepY, short offsetX, short offsetY, short srcX, short srcY, short srcWidth, short srcHeight,
         short x, short y, short width, short height, Bounds target) {
      // The clip rectangle is in target space while x and y are relative to the origin, so the
      // area is shifted by the origin, clipped, then shifted back.
      short originX = target.originX;
      short originY = target.originY;
      short left = (short)(x + originX);
      short top = (short)(y + originY);
      int clipRight = target.clipX + target.clipWidth;
      int right = left + width;
      int clipBottom = target.clipY + target.clipHeight;
      int bottom = top + height;
      if(target.clipX > left) {
         left = target.clipX;
      }
      if(target.clipY > top) {
         top = target.clipY;
      }
      if(clipRight < right) {
         right = clipRight;
      }
      if(clipBottom < bottom) {
         bottom = clipBottom;
      }
      short visibleWidth = (short)(right - left);
      short visibleHeight = (short)(bottom - top);
      // Nothing is drawn and the tiling flag is left untouched when the clipped area is empty in
      // either direction.
      if(visibleWidth > 0) {
         if(visibleHeight <= 0) {
            return;
         }
         int startX = left - originX;
         int endX = startX + visibleWidth;
         int rowY = top - originY;
         int endY = rowY + visibleHeight;
         int rowStep;
         for(; rowY < endY; rowY += rowStep) {
            // Phase is where this row falls inside its stepY-high tile, measured from y; with
            // y=10, stepY=16 and rowY=26 the phase is 0, so a new tile starts there.
            int phaseY = (rowY - y) % stepY;
            int rowEnd;
            // The band ends at the tile boundary or the area bottom, whichever is nearer; rowStep
            // then moves rowY exactly to the next tile start.
            if(stepY < (rowEnd = endY - rowY + phaseY)) {
               rowEnd = stepY;
            }
            int rowLimit = rowEnd;
            rowStep = rowEnd - phaseY;
            int padY;
            // When the band starts above offsetY the image is pushed down by the gap; when it
            // starts below, the top of the source is skipped instead. Only one of padY and skipY
            // is ever non-zero.
            if((padY = offsetY - phaseY) < 0) {
               padY = 0;
            }
            int destOffsetY = padY;
            int skipY;
            if((skipY = phaseY - offsetY) < 0) {
               skipY = 0;
            }
            int srcOffsetY = skipY;
            int drawEndY;
            // The drawn part stops at the band end or at srcHeight; with offsetY=4, a 16-high band
            // and srcHeight=8, rows 4 to 12 of the tile get the image and the rest stays empty.
            if(srcHeight < (drawEndY = rowLimit - offsetY)) {
               drawEndY = srcHeight;
            }
            int drawHeight;
            // A band that lies wholly in the padding or past the source height draws nothing, so
            // the height is floored at zero.
            if((drawHeight = drawEndY - srcOffsetY) < 0) {
               drawHeight = 0;
            }
            int rowHeight = drawHeight;
            int colStep;
            for(int colX = startX; colX < endX; colX += colStep) {
               // Same phase logic along x, recomputed per column because only the first column can
               // start mid-tile.
               int phaseX = (colX - x) % stepX;
               int colEnd;
               if(stepX < (colEnd = endX - colX + phaseX)) {
                  colEnd = stepX;
               }
               int colLimit = colEnd;
               colStep = colEnd - phaseX;
               int padX;
               if((padX = offsetX - phaseX) < 0) {
                  padX = 0;
               }
               int skipX;
               if((skipX = phaseX - offsetX) < 0) {
                  skipX = 0;
               }
               int drawEndX;
               if(srcWidth < (drawEndX = colLimit - offsetX)) {
                  drawEndX = srcWidth;
               }
               int drawWidth;
               if((drawWidth = drawEndX - skipX) < 0) {
                  drawWidth = 0;
               }
               // The tiling flag stays set for every drawRegion call in the loop and is cleared
               // only after the whole area is drawn.
               target.tiling = true;
               MM.drawRegion(image, (short)(colX + padX), (short)(rowY + destOffsetY), (short)(srcX + skipX), (short)(srcY + srcOffsetY),
                     (short)drawWidth, (short)rowHeight, false, false, target);
            }
         }
         target.tiling = false;
      }
   }

   // Writes dirty entries to the record store when saving, or reads them back when loading.
   private static boolean syncRecords(int save, Cursor records) {
      // Saving writes the whole store only if at least one entry is dirty; otherwise the store is
      // left as it is.
      if(save != 0) {
         int index = 0;
         int anyDirty;
         while(true) {
            if(index >= records.count) {
               anyDirty = 0;
               break;
            }
            if(records.entries[index].dirty) {
               anyDirty = 1;
               break;
            }
            index++;
         }
         if(anyDirty != 0) {
            RecordStream stream = new RecordStream(records.storeName, (byte)1, computeSize(records));
            // The file layout is a fixed marker, the incremented version, then per entry an
            // enabled word followed by entry.length data bytes; loading reads the same order and
            // rejects data without the marker.
            writeInt(271302656, stream);
            int version = records.version + 1;
            records.version = version;
            writeInt(version, stream);
            for(int i = 0; i < records.count; i++) {
               RecordEntry entry = records.entries[i];
               // Offsets restart at zero on both save and load, and dirty flags are cleared only
               // after the entry has been written or read.
               entry.offset = 0;
               int enabledFlag;
               if(entry.enabled) {
                  enabledFlag = 1;
               } else {
                  enabledFlag = 0;
               }
               writeInt(enabledFlag, stream);
               writeBytes(entry.data, entry.length, stream);
               entry.dirty = false;
            }
            MM.close(stream);
         }
         int status = 0;
         return true;
      }
      Buffer storeName = records.storeName;
      RecordStore store = null;
      // Opening without create is used only as an existence test; a missing store leaves every
      // entry untouched instead of reset.
      int exists = 1;
      try {
         store = RecordStore.openRecordStore(MM.getStoreName(storeName), false);
      } catch (Exception ex) {
         exists = 0;
      }
      try {
         if(store != null) {
            store.closeRecordStore();
         }
      } catch (Exception ex) {
         exists = 0;
      }
      if(exists != 0) {
         RecordStream stream = new RecordStream(records.storeName, (byte)0, computeSize(records));
         // Entries are reset before the marker check, so an existing store with a wrong marker or
         // a failed read loads as all defaults.
         resetAll(records);
         if(stream.loaded && MM.readInt(stream) == 271302656) {
            records.version = MM.readInt(stream);
            for(int i = 0; i < records.count; i++) {
               RecordEntry entry = records.entries[i];
               entry.offset = 0;
               boolean entryEnabled;
               if(MM.readInt(stream) == 1) {
                  entryEnabled = true;
               } else {
                  entryEnabled = false;
               }
               toggleFlag(entryEnabled, entry);
               byte[] source = stream.bytes;
               int position = stream.pos;
               byte[] destination = entry.data;
               int length = entry.length;
               // Each entry takes exactly its own length from the stream, so entry lengths must
               // match those used when the store was written.
               System.arraycopy(source, position, destination, 0, length);
               stream.pos += length;
               entry.dirty = false;
            }
         }
         MM.close(stream);
      }
      int status = 0;
      return true;
   }

   public static void layoutTextPanel(Actor panel, Buffer text) {
      Actor content = (Actor)MM.readChildren(0, panel);
      Actor arrows = (Actor)MM.readChildren(1, panel);
      Actor prev = (Actor)MM.readChildren(0, arrows);
      Actor next = (Actor)MM.readChildren(1, arrows);
      short panelWidth = panel.width;
      short panelHeight = panel.height;
      int contentHeight = panelHeight;
      short arrowsHeight = arrows.height;
      panel.nextButton = next;
      panel.prevButton = prev;
      panel.content = content;
      Actor label = (Actor)panel.children[0];
      setParent(content, label);
      MM.bindBuffer(text, label);
      MM.resizeActor((short)panelWidth, (short)panelHeight, label);
      byte lineHeight = ((ByteTable)label.style.font).metrics[1];
      // Text does not fit: shrink the content to whole lines and show the arrows below it.
      if(label.lineCount > panelHeight / lineHeight) {
         contentHeight = lineHeight * ((panelHeight - arrowsHeight) / lineHeight);
         moveTo(arrows.x, (short)(panelHeight - arrowsHeight), arrows);
      }
      MM.resizeActor((short)panelWidth, (short)contentHeight, content);
      MM.layoutChildren(panel);
   }

   public static void updateScrollArrows(Actor list) {
      // Kind 5 lists enable the arrows by the selected index against the first and last visible
      // children; the other lists ask the content's link offsets whether more lies before or
      // after.
      if(list.kind != 5) {
         if(list.nextButton != null && list.childCount > 0) {
            short[] offsets = new short[2];
            Actor content = list.content;
            MM.setLinkValues(offsets, MM.getLinkIndex(list), false, content);
            Actor prev = list.prevButton;
            boolean canGoBack;
            if(offsets[1] < 0) {
               canGoBack = true;
            } else {
               canGoBack = false;
            }
            MM.setEnabledState(canGoBack, prev);
            Actor lastContent = list.content;
            MM.setLinkValues(offsets, findTopSibling(list), true, lastContent);
            Actor next = list.nextButton;
            boolean canGoForward;
            if(offsets[1] > 0) {
               canGoForward = true;
            } else {
               canGoForward = false;
            }
            MM.setEnabledState(canGoForward, next);
         }
         return;
      }
      if(list.nextButton != null) {
         int locked;
         // Flag bit 2 keeps both arrows enabled whatever the selection.
         if((list.flags & 2) != 0) {
            locked = 1;
         } else {
            locked = 0;
         }
         if(locked == 0) {
            int selected = list.selectedIndex;
            int lastIndex = list.childCount - 1;
            int lastVisible = -1;
            int firstVisible = -1;
            for(int i = 0; i < list.childCount; i++) {
               // The forward and backward scans share one loop, checking index i from the front
               // and lastIndex-i from the back.
               if(firstVisible == -1 && ((Actor)list.children[i]).visible) {
                  firstVisible = i;
               }
               if(lastVisible == -1 && ((Actor)list.children[lastIndex - i]).visible) {
                  lastVisible = lastIndex - i;
               }
               // Stop once both ends have been found.
               if((firstVisible | lastVisible) != -1) {
                  break;
               }
            }
            Actor next = list.nextButton;
            boolean canGoForward;
            if(selected < lastVisible) {
               canGoForward = true;
            } else {
               canGoForward = false;
            }
            MM.setEnabledState(canGoForward, next);
            Actor prev = list.prevButton;
            boolean canGoBack;
            if(selected > firstVisible) {
               canGoBack = true;
            } else {
               canGoBack = false;
            }
            MM.setEnabledState(canGoBack, prev);
            return;
         }
         MM.setEnabledState(true, list.nextButton);
         MM.setEnabledState(true, list.prevButton);
      }
   }

   public static void loadResource(Layer loader) {
      Scope scope = loader.scope;
      // The loader is a small state machine: 1 reads the header, 3 skips records and sizes the
      // arrays, 4 reads the objects, 6 is done; a flag in the header sends it to state 2 instead
      // of 3, and then nothing more happens in this call.
      advanceCursor(scope);
      Payload payload = scope.payload;
      if(loader.state == 1) {
         readNode(scope.sources[loader.sourceIndex], payload);
      }
      loader.payload = payload;
      if(loader.state == 1) {
         int nextState;
         if(MM.readFlag(loader.payload) != 0) {
            nextState = 2;
         } else {
            nextState = 3;
         }
         loader.state = (byte)nextState;
      }
      int objectCount = 0;
      if(loader.state == 3) {
         int skipCount = MM.readCount(loader.payload);
         for(int i = 0; i < skipCount; i++) {
            MM.readRecord(loader);
         }
         int count = MM.readCount(loader.payload);
         objectCount = count;
         loader.objectCount = count;
         loader.objects = new Object[count];
         loader.tempCount = MM.readCount(loader.payload);
         loader.temps = new Object[loader.tempCount];
         loader.readPos = 0;
         loader.loadedCount = 0;
         loader.state = 4;
      }
      if(loader.state == 4) {
         while(loader.loadedCount < objectCount) {
            // Objects are read in order into their slots, and the temporary array is dropped once
            // all are loaded.
            loader.objects[loader.loadedCount] = MM.readValue((byte)0, true, true, loader);
            loader.loadedCount++;
         }
         loader.progress = 0;
         loader.temps = null;
         loader.state = 6;
      }
      // The payload reference is dropped so that, when forceGc is set, the collection can free it.
      loader.payload = null;
      if(forceGc) {
         Runtime.getRuntime().gc();
      }
   }

   // Marks every cell connected to the start cell through cells of the same owner; returns whether the target was reached.
   public static boolean markConnected(int target, boolean mark, Cell start) {
      Battle battle = ((Actor)stage.root).scene.battle;
      int owner = battle.owners[start.index];
      // Visited holds at most 42 cell indices, matching the 42 map cells scrolled elsewhere; it
      // acts as the work queue of a breadth-first search.
      int[] visited = new int[42];
      int visitedCount = 0;
      boolean found = false;
      for(int i = 0; i < start.neighborCount; i++) {
         int seen = 0;
         int neighbor = start.neighbors[i];
         // The target counts as reached when it borders a cell reached, even if another owner
         // holds it; only same-owner cells are expanded and marked.
         if(MM.findCell(neighbor, start.map) != null && battle.owners[neighbor] == owner) {
            if(neighbor == target) {
               found = true;
            }
            int seenIndex = 0;
            int match;
            // The membership scan is linear, which keeps the search quadratic in the 42-cell
            // bound.
            for(; seenIndex < visitedCount && seen == 0; seen = match, seenIndex++) {
               if(visited[seenIndex] == neighbor) {
                  match = 1;
               } else {
                  match = 0;
               }
            }
            if(seen == 0) {
               int queueIndex = visitedCount;
               visited[visitedCount++] = neighbor;
               MM.findCell(neighbor, start.map).marked = mark;
               while(queueIndex < visitedCount) {
                  Cell cell = MM.findCell(visited[queueIndex++], start.map);
                  for(int k = 0; k < cell.neighborCount; k++) {
                     int next = cell.neighbors[k];
                     if(MM.findCell(next, start.map) != null) {
                        if(next == target) {
                           found = true;
                        }
                        if(battle.owners[next] == owner) {
                           int known = 0;
                           for(int knownIndex = 0; knownIndex < visitedCount && known == 0; knownIndex++) {
                              if(visited[knownIndex] == next) {
                                 known = 1;
                              } else {
                                 known = 0;
                              }
                           }
                           if(known == 0) {
                              visited[visitedCount++] = next;
                              MM.findCell(next, start.map).marked = mark;
                           }
                        }
                     }
                  }
               }
            }
         }
      }
      return found;
   }

   public static void readScrollPanel(Layer loader, Actor panel) {
      MM.readActor(loader, panel);
      // The fields are read in a fixed order (next, prev, content, two flags, counts, children)
      // that must match how the panel was written.
      panel.nextButton = (Actor)MM.readValue((byte)97, true, false, loader);
      panel.prevButton = (Actor)MM.readValue((byte)97, true, false, loader);
      panel.content = (Actor)MM.readValue((byte)68, true, false, loader);
      boolean loops;
      if(MM.readFlag(loader.payload) != 0) {
         loops = true;
      } else {
         loops = false;
      }
      panel.loops = loops;
      boolean paged;
      if(MM.readFlag(loader.payload) != 0) {
         paged = true;
      } else {
         paged = false;
      }
      panel.paged = paged;
      panel.childCount = MM.readCount(loader.payload);
      panel.capacity = MM.readCount(loader.payload);
      // Capacity may exceed childCount, leaving spare slots as null.
      panel.children = new Actor[panel.capacity];
      for(int i = 0; i < panel.childCount; i++) {
         Actor child = (Actor)MM.readValue((byte)-59, true, false, loader);
         panel.children[i] = child;
      }
      MM.layoutChildren(panel);
   }

   public static int detectImplementation(TextMatcher matcher) {
      Buffer impl = new Buffer(getAppProperty(toText("MG_Impl")), 0);
      new Buffer(getAppProperty(toText("MG_Impl")), 0);
      int length = MM.lengthOf(impl.chars);
      int start = 0;
      int end = length - 1;
      // Trim spaces, tabs and line breaks from both ends.
      for(; start < length; start++) {
         short ch = impl.chars[start];
         if(ch != 32 && ch != 9 && ch != 10 && ch != 13) {
            break;
         }
      }
      for(; end > start; end--) {
         short ch = impl.chars[end];
         if(ch != 32 && ch != 9 && ch != 10 && ch != 13) {
            break;
         }
      }
      // The text is replaced only when there was whitespace to trim.
      if(start > 0 || end < length - 1) {
         assign(subBuffer(start, end - start + 1, impl), impl);
      }
      MM.commitText(impl);
      if(textEquals(matcher.variant0, impl)) {
         return 0;
      }
      if(textEquals(matcher.variant1, impl)) {
         return 1;
      }
      if(textEquals(matcher.variant2, impl)) {
         return 2;
      }
      if(textEquals(matcher.variant3, impl)) {
         return 3;
      }
      // An unmatched value falls back to variant 0, the same result as a match on variant0.
      return 0;
   }

   public static void setProductMode(int mode, ProductHolder holder) {
      holder.mode = mode;
      if(holder.mode != 0) {
         if(holder.products == null) {
            Buffer list = new Buffer(getAppProperty(toText("MG_PRODUCTS")), 0);
            int count = 0;
            // An empty product list leaves the count at zero, and with no products the mode is
            // then reset to 0 below.
            if(isNonEmpty(list)) {
               Buffer separator = new Buffer(toText(","), 0);
               Tokenizer tokenizer = new Tokenizer(list, separator);
               count = MM.countTokens(tokenizer);
               holder.products = MM.splitTokens(tokenizer, count, holder);
            }
            // Mode 2 keeps only products that pass the filter or the product match, compacting
            // them to the front of a new array.
            if(holder.mode == 2) {
               Buffer[] kept = new Buffer[count];
               int keptCount = 0;
               for(int i = 0; i < count; i++) {
                  kept[i] = null;
                  Buffer product = holder.products[i];
                  if(!MM.matchesFilter(product, holder) && !matchesProduct(product, holder)) {
                     holder.products[i] = null;
                  } else {
                     kept[keptCount++] = holder.products[i];
                  }
               }
               holder.products = null;
               holder.products = kept;
               count = keptCount;
            }
            holder.productCount = count;
            holder.availableCount = count;
         }
         if(holder.licensed == null) {
            Buffer licensedList = (Buffer)getRawEntry(0, holder.config.values);
            Buffer separator = new Buffer(toText(","), 0);
            Tokenizer tokenizer = new Tokenizer(licensedList, separator);
            holder.licensedCount = MM.countTokens(tokenizer);
            holder.licensed = MM.splitTokens(tokenizer, holder.licensedCount, holder);
         }
         int matched;
         search: {
            if(holder.productCount > 0) {
               for(int i = 0; i < holder.licensedCount; i++) {
                  Buffer licensedName = holder.licensed[i];
                  for(int k = 0; k < holder.productCount; k++) {
                     if(textEquals(holder.products[k], licensedName)) {
                        matched = 1;
                        break search;
                     }
                  }
               }
            }
            matched = 0;
         }
         // The mode is turned off unless at least one licensed name equals a listed product.
         if(matched == 0) {
            holder.mode = 0;
         }
      }
   }

   public static void nextTurn(Battle battle) {
      SelectionState selection = battle.selection;
      selection.selectedCell = -1;
      selection.targetCell = -1;
      setBattleActive(false, battle);
      // Skip players that are no longer in the game.
      do {
         battle.currentPlayer++;
         if(battle.currentPlayer > battle.playerCount - 1) {
            battle.currentPlayer = 0;
         }
      } while(!battle.players[battle.currentPlayer].active);
      Handler player = battle.players[battle.currentPlayer];
      if(player.computer) {
         if(battle.mode == 2) {
            battle.selection.aiControlled = true;
         } else {
            battle.selection.aiControlled = false;
         }
         MM.planTurn(battle.view.map, 6, battle.currentPlayer, player.difficulty, battle.selection);
      }
      battle.actionDone = false;
      resetInput(battle.view.input);
      Input input = battle.view.input;
      refreshInput(input);
      assignInputPlayer(battle.currentPlayer, input);
      // Pending map changes are played as animation only on a human turn outside phases 4 and 6.
      if(battle.phase != 4 && battle.phase != 6 && !player.computer) {
         Actor2 map = battle.view.map;
         int pending = MM.pendingCount(map);
         if(pending > 0) {
            map.autoScroll = true;
            map.animating = true;
            MM.applyPending(pending, map);
         }
      }
      MM.refreshBattle(battle);
   }

   // Queues an event packed as four 16-bit values into one long.
   public static void postEvent(short type, short arg1, short arg2, short arg3, risk queue) {
      // Once the queue is stopped or suspended only type 6 is still accepted; type 5 stops the
      // queue and empties it before its own event is added.
      if(!queue.stopped && !queue.suspended || type == 6) {
         switch(type) {
         case 5:
            queue.stopped = true;
            synchronized(queue.events) {
               queue.eventCount = 0;
               break;
            }
         case 6:
            if(MM.getActiveGroup().active) {
               ItemGroup group = MM.getActiveGroup();
               synchronized(MM.getActiveGroup()) {
                  for(int i = 0; i < 1; i++) {
                     if(MM.isReady(group.items[i].resource)) {
                        MM.flushItem(group.items[i].resource);
                     }
                  }
               }
            }
            break;
         default:
            break;
         }
         int accepted = 1;
         synchronized(queue.events) {
            switch(type) {
            case 1:
               // Limits differ by type: type 1 is refused at 5 queued events, types 5 and 6 at 8,
               // others at 6, so control events keep room.
               if(queue.eventCount >= 5) {
                  accepted = 0;
               }
               break;
            case 5:
            case 6:
               if(queue.eventCount >= 8) {
                  accepted = 0;
               }
               break;
            default:
               if(queue.eventCount >= 6) {
                  accepted = 0;
               }
               break;
            }
            if(accepted != 0) {
               // The type takes the top 16 bits and each argument 16 bits below it; masking keeps
               // a negative argument from filling the higher fields with sign bits.
               queue.events[queue.eventCount++] = (long)type << 48 | (long)arg1 << 32 & 0xffff00000000L
                     | (long)arg2 << 16 & 0xffff0000L | arg3 & 0xffffL;
            }
         }
         return;
      }
   }

   public static void setParent(Actor parent, Actor node) {
      Actor oldParent = node.parent;
      if(oldParent != null) {
         // The node is taken out of its old parent's list before being appended, so setting the
         // same parent again moves it to the end.
         propagateRoot(false, node);
         Actor next = node.nextSibling;
         Actor previous = null;
         for(Actor child = oldParent.firstChild; child != null && node != child; child = child.nextSibling) {
            previous = child;
         }
         Actor before = previous;
         // Removing the last child makes its predecessor the new last child, or null when the list
         // becomes empty.
         if(next == null) {
            oldParent.lastChild = previous;
         }
         if(before != null) {
            before.nextSibling = next;
         } else {
            oldParent.firstChild = next;
         }
         node.nextSibling = null;
         // Layout is marked dirty both on removal and on insertion when the node affects layout.
         if(node.affectsLayout) {
            stage.root.layoutDirty = true;
         }
      }
      node.parent = parent;
      if(parent != null) {
         Actor last = parent.lastChild;
         node.nextSibling = null;
         if(last != null) {
            last.nextSibling = node;
         } else {
            parent.firstChild = node;
         }
         parent.lastChild = node;
         if(node.affectsLayout) {
            stage.root.layoutDirty = true;
         }
         propagateRoot(true, node);
      }
   }

   public static void scrollBy(short dx, short dy, Actor2 map) {
      if(dx == 0 && dy == 0) {
         return;
      }
      MM.translate(dx, dy, map.background);
      for(int i = 0; i < 42; i++) {
         if(map.cells[i] != null) {
            Cell cell = map.cells[i];
            if(dx != 0 || dy != 0) {
               MM.translate(dx, dy, cell.icon);
               // The label is re-centred vertically on the moved icon instead of being translated
               // with it.
               moveTo(cell.icon.x, (short)(cell.icon.y + (cell.icon.height - cell.label.height) / 2), cell.label);
            }
         }
      }
      for(int i = 0; i < 6; i++) {
         MM.translate(dx, dy, map.hudItems[i]);
      }
      for(int i = 0; i < map.markerCount; i++) {
         MM.translate(dx, dy, map.markers[i]);
      }
   }

   // Sums glyph widths; a negative length measures to the end of the text, trailing unprintable characters are skipped.
   private static int measureText(Buffer text, int start, int length, boolean flag, FontContext context) {
      int width;
      if(length == 0) {
         width = 0;
      } else {
         Font font = context.font;
         Animation glyphs = context.animation;
         int remaining = length;
         int total = 0;
         int index = start;
         // A negative length measures from start to the end of the text.
         if(length < 0) {
            remaining = MM.lengthOf(text.chars) - start;
         }
         if(remaining > 0) {
            boolean first = true;
            short lastChar;
            do {
               lastChar = text.chars[start + remaining - 1];
            } while((lastChar == 255 || lastChar == 10 || findKeyIndex(lastChar, (ByteTable)font) == 65535) && --remaining > 0);
            while(remaining-- > 0) {
               int sum = total;
               int current = index;
               index++;
               short ch = text.chars[current];
               boolean isFirst = first;
               boolean isLast;
               if(remaining <= 0) {
                  isLast = true;
               } else {
                  isLast = false;
               }
               total = sum + lookupValue(glyphs, ch, isFirst, isLast, flag, (ByteTable)font);
               first = false;
            }
         }
         width = total;
      }
      return width;
   }

   // Snaps the map to the next or previous page depending on the scroll direction and how far it has moved.
   private static void updateScrollSnap(boolean released, Actor2 map) {
      int farLeft = -2 * map.pageMargin;
      int nearLeft = -map.pageMargin;
      int quarter = map.pageWidth / 4;
      int threeQuarters = 3 * map.pageWidth / 4;
      short pageWidth = map.pageWidth;
      int nearRight = map.pageWidth + map.pageMargin;
      int farRight = map.pageWidth + 2 * map.pageMargin;
      int direction = 0;
      // While auto-scrolling the direction comes from the velocity, otherwise from the last drag
      // delta; zero means no snap in either direction.
      if(map.autoScroll) {
         if(map.autoScroll && map.scrollVelocity > 0) {
            direction = 1;
         } else if(map.autoScroll && map.scrollVelocity < 0) {
            direction = -1;
         }
      } else if(map.dragDelta > 0) {
         direction = 1;
      } else if(map.dragDelta < 0) {
         direction = -1;
      }
      if(released) {
         if(map.offset < nearLeft) {
            MM.clearSlot(map);
            MM.advanceLayer(map);
         }
         return;
      }
      if(direction == 1 && map.offset < farRight && map.offset < nearRight) {
         if(map.offset < pageWidth) {
            if(map.offset < threeQuarters && map.offset < quarter && map.offset < 0) {
               if(map.offset < nearLeft) {
                  snapPage(map);
               } else if(map.holdTime == 0) {
                  MM.clearSlot(map);
               }
            }
         } else {
            MM.advanceLayer(map);
         }
      }
      if(direction == -1 && map.offset > farLeft && map.offset > nearLeft) {
         if(map.offset > 0) {
            if(map.offset > quarter && map.offset > threeQuarters && map.offset > pageWidth) {
               if(map.offset > nearRight) {
                  snapPage(map);
               } else if(map.holdTime == 0) {
                  MM.clearSlot(map);
               }
            }
         } else {
            MM.advanceLayer(map);
         }
      }
      // Moving past twice the margin on either side always clears and advances, whatever the
      // direction.
      if(map.offset < farLeft || map.offset > farRight) {
         MM.clearSlot(map);
         MM.advanceLayer(map);
      }
   }
}
