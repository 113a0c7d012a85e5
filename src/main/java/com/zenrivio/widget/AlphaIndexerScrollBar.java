/*
 * Draws a vertical A to Z index beside a ListView and keeps it in step with the list. Touching the
 * bar picks a letter and scrolls the list to that section through the adapter's SectionIndexer.
 * Scrolling the list moves the highlight to the first visible item's section. When the view is too
 * short for 26 rows, updateGaps collapses runs above and below the current letter into dot rows.
 * onDraw and getPositionForIndex skip letters by the same rules, so drawn rows and touched rows
 * line up. listView is set only in onScroll, so the bar must receive a scroll callback before it
 * is touched.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.SectionIndexer;

import java.util.Date;

public class AlphaIndexerScrollBar extends android.view.View implements AbsListView.OnScrollListener
{
	private android.widget.ListView listView;  // The list view this class is attached to; onScroll hands it in.
    /**
     * Indices into this array are used directly as section indices of the adapter's
     * SectionIndexer.
     */
    private char[] letters;
    /**
     * Fetched from listView's adapter on first use and then reused, so the adapter must implement
     * SectionIndexer.
     */
    private SectionIndexer sectionIndexer = null;
    /**
     * Row height in pixels. It starts at 20, and updateGaps sets it to height / 26 when all
     * letters fit.
     */
    private int itemHeight = 20;
    /**
     * currentLetter holds the highlighted character itself, not an index, and starts at 0, meaning
     * no letter. firstVisible is the list position last synced.
     */
    private int currentLetter = 0, firstVisible = 0;
    
    // Ranges of letters collapsed into a single dot above and below the current section
    private int upperGapStart = -1, upperGapEnd = -1;
    /**
     * A start of -1 means no gap on that side. A start set with an end of -1 hides every letter on
     * that side.
     */
    private int lowerGapStart = -1, lowerGapEnd = -1;
    
    /**
     * False from ACTION_DOWN until ACTION_UP, so the list's scroll callbacks caused by the drag do
     * not move the highlight away from the finger.
     */
    private boolean scrollSyncEnabled = true;
    /**
     * Time in milliseconds of the last list jump during a drag, used to allow at most one jump per
     * 500 ms.
     */
    private long lastUpdateTime = 0;
    
    public AlphaIndexerScrollBar(Context context) {
    	super(context);
    	initLetters();
    }
    
    public AlphaIndexerScrollBar(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	initLetters();
    }
    
    public AlphaIndexerScrollBar(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    	
    	initLetters();
    }
    
    private void initLetters() {
    	letters = new char[] {
    		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
    		'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'
    	};
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        super.onTouchEvent(event);
        
        // The touched row is y / itemHeight, mapped back through the collapse rules. For example,
        // with no gaps and itemHeight 20, y = 65 gives row 3, which is D.
        int letterIndex = getPositionForIndex((int)event.getY() / itemHeight);
        // getPositionForIndex returns 26 for a row below the last drawn row, so clamping keeps the
        // index inside letters.
        if(letterIndex >= letters.length) letterIndex = letters.length - 1;
        else if(letterIndex < 0) letterIndex = 0;
        
        if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)) {
        	if (sectionIndexer == null) {
        		sectionIndexer = (SectionIndexer)listView.getAdapter();
        	}
        	
        	currentLetter = letters[letterIndex];
        	// Gaps are recomputed around the new letter, so the rows under the finger can shift
        	// while dragging.
        	updateGaps();
        	
        	if (event.getAction() == MotionEvent.ACTION_DOWN) {
        		scrollSyncEnabled = false;
        	}
        	
            invalidate();
            
            // During a drag the list follows at most every 500 ms; ACTION_UP below always scrolls
            // to the final letter.
            long updateTime = (new Date()).getTime();
            if((updateTime - lastUpdateTime) > 500)
            {
                scrollToSection();
                lastUpdateTime = updateTime;
            }
        }
        
        if(event.getAction() == MotionEvent.ACTION_UP) {
        	scrollToSection();
        	scrollSyncEnabled = true;
        	invalidate();
        }
        
        // Returning true keeps the MOVE and UP events of this gesture coming to this view.
        return true;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        
        
        
        paint.setTextSize(20);
        paint.setTextAlign(Paint.Align.CENTER);
        
        // Letters are centred horizontally, and each drawn row's baseline sits at itemHeight times
        // (row + 1).
        float x = getMeasuredWidth()/2;
        
        int index = 0;
        int renderIndex = 0;
        boolean hasSeenCurrent = false;
        boolean inGap = false;
        
        // Letters before the current one use the upper gap, and letters after it use the lower
        // gap. A gap's first letter is drawn as a middle dot, and the rest of the gap up to its
        // end index is skipped. For example, with current M and upper gap 2 to 5, the rows are A,
        // B, a dot, then G to M.
        for(index = 0; index < letters.length; ++index) {
        	char letter = letters[index];
        	if(currentLetter == letters[index]) {
        		hasSeenCurrent = true;
        		// The current letter gets the highlight colour and is never skipped by the gap
        		// rules.
        		paint.setColor(0xff3aa131);
        	} else {
        		if(!hasSeenCurrent) {
        			if(upperGapStart == -1) {
        			} else if(upperGapEnd == -1) {
        				continue;
        			} else if(index == upperGapStart) {
        				inGap = true;
        				letter = '\u00b7';
        			} else if(inGap) {
        				if(index <= upperGapEnd) {
        					continue;
        				} else {
        					inGap = false;
        				}
        			}
        		} else {
        			if(lowerGapStart == -1) {
        			} else if(lowerGapEnd == -1) {
        				continue;
        			} else if(index == lowerGapStart) {
        				inGap = true;
        				letter = '\u00b7';
        			} else if(inGap) {
        				if(index <= lowerGapEnd) {
        					continue;
        				} else {
        					inGap = false;
        				}
        			}
        		}
        		
        		paint.setColor(0xff555555);
        		paint.setFakeBoldText(false);
        	}
        	// renderIndex counts only drawn rows, so skipped letters leave no blank space.
        	canvas.drawText(String.valueOf(letter), x, (itemHeight + (itemHeight * renderIndex)), paint);
        	renderIndex++;
        }
        
        super.onDraw(canvas);
    }
    
    // Maps a rendered row to a letter index, skipping collapsed letters
    int getPositionForIndex(int targetIndex) {
    	int index = 0;
    	int result = 0;
        boolean hasSeenCurrent = false;
        boolean inGap = false;
        
        for(index = 0; index < letters.length; ++index) {
        	if(currentLetter == letters[index]) {
        		hasSeenCurrent = true;
        	} else {
        		if(!hasSeenCurrent) {
        			if(upperGapStart == -1) {
        			} else if(upperGapEnd == -1) {
        				continue;
        			} else if(index == upperGapStart) {
        				inGap = true;
        			} else if(inGap) {
        				if(index <= upperGapEnd) {
        					continue;
        				} else {
        					inGap = false;
        				}
        			}
        		} else {
        			if(lowerGapStart == -1) {
        			} else if(lowerGapEnd == -1) {
        				continue;
        			} else if(index == lowerGapStart) {
        				inGap = true;
        			} else if(inGap) {
        				if(index <= lowerGapEnd) {
        					continue;
        				} else {
        					inGap = false;
        				}
        			}
        		}
        	}
        	
        	// result counts only visible rows, so the first letter whose row equals targetIndex is
        	// returned. A dot row maps to the first letter of its gap.
        	if(result == targetIndex) {
        		return index;
        	}
        	result++;
        }
        
    	// When targetIndex is past the last visible row, index has reached letters.length, and the
    	// caller must clamp it.
    	return index;
    }
    
    // Decides which letters are collapsed when not all of them fit into the bar's height
    void updateGaps() {
    	int height = getHeight();
    	// Before the first layout the height is 0, so nothing is computed and the previous gaps
    	// stay.
    	if(height == 0) return;
    	
    	// barHeight is how many rows fit. For example, height 400 with itemHeight 20 gives 20
    	// rows, fewer than 26, so letters must be collapsed.
    	int barHeight = height / itemHeight;
    	if(barHeight >= letters.length) {
    		// When all letters fit, rows are stretched to fill the height and no gaps are used.
    		// For example, height 780 gives itemHeight 30.
    		itemHeight = height / letters.length;
    		upperGapStart = -1;
    		upperGapEnd = -1;
    		lowerGapStart = -1;
    		lowerGapEnd = -1;
    		return;
    	}
    	
    	int letterIndex = getCurrentSectionIndex();
    	// With no current letter, the whole alphabet counts as lying above it.
    	if(letterIndex < 0) letterIndex = letters.length;
    	
    	// With one row or less, every letter on both sides is hidden and only the current letter
    	// remains.
    	if(barHeight <= 1) {
    		upperGapStart = 0;
    		upperGapEnd = -1;
    		lowerGapStart = 0;
    		lowerGapEnd = -1;
    	} else if (barHeight <= 2) {
    		if(letterIndex == 0) {
        		upperGapStart = 0;
        		upperGapEnd = -1;
        		lowerGapStart = letterIndex + 1;
        		lowerGapEnd = letters.length;
        	} else {
        		upperGapStart = 0;
        		upperGapEnd = letterIndex;
        		lowerGapStart = letterIndex + 1;
        		lowerGapEnd = -1;
        	}
    	} else {
    		// The number of letters to remove is 26 minus the row count, and by default all of
    		// them come from above the current letter.
    		int upperGapLength = letters.length - barHeight;
    		int lowerGapLength = 0;
    		int lettersBelow = letters.length - letterIndex - 1;
    		
    		// Near the top, all removal goes below, and in the middle it is split in proportion to
    		// position. For example, barHeight 20 with current M (index 12) removes 6 and leaves
    		// 13 letters below. Since 12 <= 39 and 13 <= 36, the upper side gets 12*6/26 = 2 and
    		// the lower side gets 4.
    		if(letterIndex <= (lettersBelow * 3)) {
    			if(lettersBelow > (letterIndex * 3)) {
    				lowerGapLength = upperGapLength;
    				upperGapLength = 0;
    			} else {
    				int tUpperGapLength = (letterIndex * upperGapLength) / letters.length;
    				lowerGapLength = upperGapLength - tUpperGapLength;
    				upperGapLength = tUpperGapLength;
    			}
    		}
    		
    		if(upperGapLength > 0) {
    			// One extra letter is folded in because the gap's first letter becomes a dot row
    			// instead of disappearing, and the gap is centred among the letters above. In the
    			// M example, length 3 gives start (12-3)/2 = 4 and end 6, drawn as A to D, a dot,
    			// then H to M.
    			upperGapLength++;
    			upperGapStart = (letterIndex - upperGapLength) / 2;
    			upperGapEnd = upperGapStart + upperGapLength - 1;
    		} else {
    			upperGapStart = -1;
    			upperGapEnd = -1;
    		}
    		
    		if(lowerGapLength > 0) {
    			lowerGapLength++;
    			// The lower gap is centred the same way among the letters below. In the M example,
    			// length 5 gives 17 to 21, drawn as N to Q, a dot, then W to Z, which makes 20
    			// rows in all.
    			lowerGapStart = letterIndex + 1 + ((lettersBelow - lowerGapLength) / 2);
    			lowerGapEnd = lowerGapStart + lowerGapLength - 1;
    		} else {
    			lowerGapStart = -1;
    			lowerGapEnd = -1;
    		}
    	}
    }
    
    /**
     * Returns -1 while currentLetter holds no letter, such as the initial 0.
     */
    int getCurrentSectionIndex() {
    	for(int n = 0; n < letters.length; ++n) {
    		if(currentLetter == letters[n]) {
    			return n;
    		}
    	}
    	return -1;
    }
 
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // The list calls this first when it takes the bar as its scroll listener.
        listView = (android.widget.ListView) view;
    	if(scrollSyncEnabled) {
    		// Only a change in the first visible position triggers a refresh, so repeated
    		// callbacks within one item do nothing.
    		int firstVisibleNew = listView.getFirstVisiblePosition();
    		
    		if(firstVisible != firstVisibleNew) {
    			firstVisible = firstVisibleNew;
    			if (sectionIndexer == null) {
    				sectionIndexer = (SectionIndexer)listView.getAdapter();
    			}
    			
    			// The section number indexes letters directly, so section 0 shows as A, section 1
    			// as B, and so on.
    			currentLetter = letters[sectionIndexer.getSectionForPosition(firstVisible)];
    			updateGaps();
    			
    			invalidate();
    		}
    	}
    }

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // The height is known only after layout, so this is where gaps are first computed.
        updateGaps();
    }

    void scrollToSection() {
    	// getPositionForSection gives the list position of the section's first item. A result of
    	// -1 leaves the list where it is.
    	int index = sectionIndexer.getPositionForSection(getCurrentSectionIndex());
    	
    	if (index != -1) {
    		listView.setSelection(index);
    	}
    }
}
