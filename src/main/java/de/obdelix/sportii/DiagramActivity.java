/*
 * Draws a bar diagram of the recorded results of the selected program's lessons for the selected
 * person, and can save it as a JPEG. calculateData turns each lesson's History children into
 * SportyDiagram points plus a per-lesson scale array in semap. DemoView.onDraw calls calculateData
 * on every draw, so positions always follow the current view size, and then paints bars, rotated
 * labels, dashed target lines and a legend. The menu can export the drawing or open
 * LessonSelectActivity, and an OK result from it triggers a recompute and redraw.
 */
package de.obdelix.sportii;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.obdelix.sportii.lite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class DiagramActivity extends MyActivity implements SportyConstants {



	DemoView demoview;
	ArrayList <SportyElement> objects;
	ArrayList <SportyDiagram> sdlist ;
	SportyDiagram sd = null;
	/**
	 * Set once the "no data" alert has appeared, so the repeated calculateData calls from onDraw
	 * do not stack dialogs; cleared after a new lesson selection.
	 */
	boolean nodataShown = false;
	
	/**
	 * Maps a lesson id to its scale array: [0] target value, [1] lower bound, [2] upper bound, [3]
	 * scaling state (0 raw, 1 scaled, 2 legend drawn), [4] number of targets, [5..] target values.
	 * Replaced by a fresh map on each calculateData.
	 */
	Hashtable<Integer, long[]> semap= new Hashtable<Integer, long[]>();

	/**
	 * Turns a result string into a sortable number by reading digits right to left. Each digit
	 * multiplies the place factor by 10 and each ':' multiplies it by 0.6, so "1:30" gives 30 + 60
	 * = 90, turning minutes and seconds into seconds. Other characters such as '.' are skipped, so
	 * "12.5" gives 125. Text from '[' or from the first space is dropped first, except for "nicht
	 * ok". With no digit, "nicht ok" maps to 5 and anything else, including "ok" and empty input,
	 * maps to 100.
	 */
	public long calculateValue(String result) {
		
		String tempresult = result.trim();
		
		if (tempresult.contains("["))
			tempresult=tempresult.substring(0, tempresult.indexOf("["));
				
		if (tempresult.contains(" ") && !"nicht ok".equals(tempresult.trim()))
			tempresult=tempresult.substring(0, tempresult.indexOf(" "));
		
		boolean digitFound = false;
			
		long returnvalue =10 ;

		double returnvaluedsp = 0;
		// Starts at 0.1 so that the rightmost digit gets factor 1.
		double sortfactor = 0.1;	
		
		for (int pos = tempresult.length() -1; pos >= 0; pos --) {
			if (Character.isDigit(tempresult.charAt(pos))) {
					sortfactor *= 10 ;
					digitFound = true;
			}
			else
				if (tempresult.charAt(pos) ==':')
					sortfactor *= 0.6 ;
				else
					sortfactor *= 1 ;
			
		
			if (Character.isDigit(tempresult.charAt(pos)) ) {
				
				returnvaluedsp +=(tempresult.charAt(pos)-48) *  sortfactor;	
				
			}
			
		}

		
		if (!digitFound) {
			if ("ok".equals(tempresult))
				returnvalue=100;
			else if ("nicht ok".equals(tempresult.trim()))
					returnvalue=5;
			else
				returnvalue= 100;
		}
		else
			returnvalue=(long)returnvaluedsp;
		
		return returnvalue;
	}
	
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        
        getMyApplication().setLanguage(this);
        
        setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.diagram_title)));
        
        // The diagram view is created before the layout is set so it can be added into the
        // background1 container; its size is only known once it is laid out, which is why scaling
        // happens during drawing.
        demoview = new DemoView(this);

        setContentView(R.layout.userview1);
        
        findViewById(R.id.backmain).setBackgroundDrawable(getMyApplication().getBackgroundDrawable());
        
        ((LinearLayout) findViewById(R.id.background1)).addView(demoview);
        
        setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.diagram_title)));
        
        
        
        setMenu(0, null, R.drawable.menu_unselected, 0);
        setMenu(1, null, R.drawable.saveimage, R.id.save_image);
        setMenu(2, null, R.drawable.lessons, R.id.lesson_select);
        
        registerForContextMenu(R.menu.diagram_menu) ;
        
        
    }
    
    /**
     * Palette indexed by each plotted lesson's color index; its 8 entries cap how many lessons
     * calculateData plots.
     */
    static int COLORS[] = {Color.YELLOW, Color.BLUE, Color.RED, Color.WHITE, Color.CYAN, Color.GREEN, Color.GRAY, Color.MAGENTA};

    /**
     * Rebuilds objects, sdlist and semap from scratch. It filters each lesson's history by date
     * and training preference, limits the counts, sorts points by time, maps x to pixels and maps
     * y to each lesson's own scale, using demoview's current width and height.
     */
    private void  calculateData () {
        objects = new ArrayList<SportyElement>();
        
        getMyApplication().selectedProgram().collectObjects("DIA", objects);
        
        sdlist = new ArrayList<SportyDiagram> ();
		

    	boolean includetraining = PreferenceManager.getDefaultSharedPreferences(DiagramActivity.this).getBoolean("includetraining", true);
		
    	String xMode= PreferenceManager.getDefaultSharedPreferences(DiagramActivity.this).getString("xmode","timeline");
    	
    	boolean showtimeline=false;
    
    	if ("timeline".equals(xMode))
    		showtimeline=true;
    	
    	boolean onemonthfilter=PreferenceManager.getDefaultSharedPreferences(DiagramActivity.this).getBoolean("maximumoneonth", false);
    	
    	
    	
		
		// 28 days before today. The first product, 86,400,000, still fits in an int, and the
		// trailing L makes the final multiplication long, since 2,419,200,000 ms exceeds the int
		// range.
		Date datefilter = new Date ( getMyApplication().getToday().getTime()-60*60*1000*24*28L);
		// Deprecated Date constructor whose year counts from 1900; used as a very early lower
		// bound when the month filter is off.
		Date beginofthetimes = new Date(0,1,1);
		
		if (onemonthfilter==false)
			datefilter=beginofthetimes;
		
		
		semap =new Hashtable <Integer, long[]>();
        
        int coli =0;
        
        int di =0;
        
        // Without the "diagram" feature at most 2 lessons with visible entries are plotted; with
        // it the quota is effectively unlimited.
        int anzokd = 2;
        if (hasFeature("diagram")) {
	        anzokd=99999;
        } else {
        	Toast.makeText(this, getString(R.string.dia_info1), Toast.LENGTH_LONG).show();
        }
        
        for (SportyElement se: objects) {
        	
        	boolean okdata = false;
        	
        	// Stops once all 8 COLORS are used or the lesson quota is spent.
        	if (coli>=COLORS.length || anzokd <=0)
        		break;
        	
        	Lesson sei = (Lesson) se;
        	
        	long[] transfarray = new long[5+sei.getTargetting().getTargets().size()];

        	transfarray[0] = calculateValue(sei.getTarget());
        	// Wide initial bounds, narrowed by the bounds pass below.
        	transfarray[1]=1000000L;
        	transfarray[2]=0L;
        	transfarray[4]=sei.getTargetting().getTargets().size();
        	
        	// Point-scored targets: each key is scored through getPoints, offset by the color
        	// index and multiplied by 10, matching how SportyDiagram scores point results, so
        	// targets and bars share a scale.
        	if (sei.getTargetting().getTargetType()==2) {
        		
        		for (int p = 0; p<transfarray[4];p++) {
        			transfarray[5+p] = (sei.getPoints("["+sei.getTargetting().getKeys().get(p)+"]", getMyApplication().selectedPerson(), getMyApplication().getToday(), getMyApplication().selectedPerson().isMale())+coli)*10;
        		}
        		
        		
        	} else {
		        	for (int p = 0; p<transfarray[4];p++) {
		        		// Other targets are parsed with calculateValue, like plain results.
		        		transfarray[5+p]=calculateValue(sei.getTargetting().getTargets().get(p));
		        	}
        	}
        	
        	semap.put(sei.getId(),transfarray);
        	
        	
        	
        	// Per-lesson cap on plotted entries: 3 without the "diagram" feature.
        	int ok = 3;
	        if (hasFeature("diagram")) {
		        ok=99999;
	        } else {
	        	Toast.makeText(this, getString(R.string.dia_info1), Toast.LENGTH_LONG).show();
	        }
	        
	        // position of the history entry within the lesson's children
	        int pos = 0;
	        for (SportyElement chse: sei.getChildrenList()) {
        		History h = (History) chse;
        		if (h.getDate().after(datefilter) && (!h.isTraining() || includetraining)) {
	        		// Color and offset both receive coli, so point-scored values of later lessons
	        		// are shifted by 10 per color index.
	        		SportyDiagram sd= new SportyDiagram(pos, sei,coli, coli);
	        		
	        		// Timeline mode keeps the raw timestamp as x; otherwise x is a running counter
	        		// that is later replaced by the rank in time order.
	        		if (showtimeline)
	        			sd.x	= h.getDate().getTime();
	        		else
	        			sd.x = di;
	        		
	        		sd.time		= h.getDate().getTime();
					sd.y        = 0L;
					sdlist.add(sd);
					di++;			
					okdata=true;
					
					ok--;
					
					if (ok<=0)
						break;
	        	}
        		
        		// Incremented for filtered-out children too, so pos stays aligned with
        		// getChildrenList for the SportyDiagram lookup.
        		pos++;
        	}
        	
        	// A lesson consumes a color and a quota slot only if at least one entry passed the
        	// filters.
        	if (okdata) {
        		coli++;
        		anzokd--;
        	}

        }
        
        if (sdlist.size()==0) {
        	  AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

        	    // set the message to display
        	    alertbox.setMessage(getString(R.string.dia_info2));

        	    // add a neutral button to the alert box
        	    alertbox.setNeutralButton(getString(R.string.dia_ok), null);

        	    // show it
        	    if (!nodataShown) {
        	    	nodataShown = true;
        	    	alertbox.show();
        	    }
       } else {
        	//sorting
		
			Object arra[] = sdlist.toArray();
			// Bubble sort of all points, across lessons, by ascending timestamp.
			for (int i = 0; i < arra.length - 1; i++) {
				for (int j = 0; j < arra.length - i - 1; j++) {
					SportyDiagram fsd = (SportyDiagram) arra[j];
					SportyDiagram ssd = (SportyDiagram) arra[j + 1];
					if (fsd.time > ssd.time) {
						arra[j] = ssd;
						arra[j + 1] = fsd;
					}
				}
			}
    	
			// Index mode: x becomes the rank in time order, so bars are evenly spaced.
			if (showtimeline==false) {
				for (int p=0; p<arra.length;p++) {
					SportyDiagram rsd = (SportyDiagram) arra[p];
					rsd.x = p;
				}
			}
        	
			long lmin = ((SportyDiagram) arra[0]).x ;
			long lmax = ((SportyDiagram) arra[arra.length - 1]).x;
		 
			 
			// Maps the x range onto the view width minus 100 pixels. For example, width 580 with
			// ranks 0..4 gives 480 / 4 = 120, so rank 2 lands at 2 * 120 + 18 = 258 after the
			// 18-pixel shift.
			double faktor = (demoview.getWidth()*1.0-100)/(lmax-lmin);
        	
			// Refilled in time order by the scaling pass below.
			sdlist = new ArrayList<SportyDiagram> ();
			
			for (int p=0; p<arra.length;p++) {
				SportyDiagram rsd = (SportyDiagram) arra[p];
				rsd.x -= lmin;
				rsd.x = (long)(rsd.x * faktor) ;
				rsd.x +=18L;
				
				long[] lessonScale =semap.get(rsd.getSEId());
				
				long waarde =rsd.getValue();
				
				 
				 // Bounds pass: widens the lesson's [1] and [2] by 10 beyond every value and every
				 // target, so nothing sits on the edge.
				 if (waarde<lessonScale[1]) {
					 lessonScale[1]=waarde-10;
				 }
				 
				 if (waarde>lessonScale[2]) {
					 lessonScale[2]=waarde+10;
				 }
				 
				 for (int t=0; t<lessonScale[4];t++) {
					 long twaarde = lessonScale[5+t];
					 
					 if (twaarde<lessonScale[1]) {
						 lessonScale[1]=twaarde-10;
					 }
					 if (twaarde>lessonScale[2]) {
						 lessonScale[2]=twaarde+10;
					 }
				 }
				

				
			}
			
			 
			for (int p=0; p<arra.length;p++) {
 				SportyDiagram rsd = (SportyDiagram) arra[p];	
 				long[] lessonScale =semap.get(rsd.getSEId());
 				

					// Scales the lesson's range to half the view height. For example, height 410
					// with bounds 40..240 gives 400 / 2 / 200 = 1.0, so a value of 140 gets a bar
					// height of 100. The compound *= on a long truncates the product.
					double factor2 = (demoview.getHeight()*1.0-10)/2/(lessonScale[2]-lessonScale[1]);
					
					rsd.y = rsd.getValue() -  lessonScale[1] ; 
					rsd.y *= factor2;
					
					sdlist.add((SportyDiagram) arra[p]);
					
					// The scale array is shared by all points of a lesson, so flag [3] makes the
					// target value and target lines scaled only once; the value 1 then tells
					// onDraw to draw that lesson's legend.
					if (0==lessonScale[3]) {
						
						lessonScale[0] -= lessonScale[1]; 
						lessonScale[0] *= factor2;
						lessonScale[3]=1;
						 for (int t=0; t<lessonScale[4];t++) {
							lessonScale[5+t] -= lessonScale[1]; 
							lessonScale[5+t] *= factor2;
						 }
					}
			}
			
        	
        }
    }
    
    /**
     * One plotted bar: x pixel position, y bar height after scaling, the lesson and its History
     * entry, the value v, the timestamp and the color index.
     */
    private class SportyDiagram {
    	long x;
    	long y;
    	SportyElement se;
    	History h;
    	long v;
    	
    	long time;
    	int color;
    	long korrection = 0;
    	
    	
    	public SportyDiagram (int pos, SportyElement nse,int c, int k) {
    		se	= nse;
    		// Looks the History up by child index, which must match the pos counted in
    		// calculateData.
    		h 	= (History) ((Lesson) se).getChildrenList().get(pos);
    		
    		Lesson sei = (Lesson) se;

    		// Target types up to 1 parse the result text; other types score it with getPoints, add
    		// the offset k and multiply by 10.
    		if (sei.getTargetType()<=1)
    			v	= calculateValue(h.getResult());
    		else 
    			v	= (sei.getPoints(h.getResult(), getMyApplication().selectedPerson(), getMyApplication().getToday(), getMyApplication().selectedPerson().isMale())+k)*10;
    		
    		
    		
    		color = c;
    		korrection = k;
    	}
    	
    	public long getValue() {
    		return v;
    	}
    	
    	public Integer getSEId() {
    		return ((Lesson) se).getId();
    	}
    	
    	public String getTarget() {
    		return h.getResult();
    	}
    	
    	public int getColor() {
    		return color;
    	}
    }
    
    
    private class DemoView extends View {
        
        DashPathEffect  dashPath2 = new DashPathEffect( new float[] {4,4}, 1);
        DashPathEffect  dashPath1 = new DashPathEffect( new float[] {1,1,2,2}, 2);
        SimpleDateFormat sdfdwt = SportyApplication.dDateAndTime;
        SimpleDateFormat sdfdot = SportyApplication.dDateOnly;
        
        Paint paint = new Paint();
        
        Paint diapaint = new Paint();
        
        public DemoView(Context context) {
            super(context);

            this.setId(12345);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            
            // Recomputed on every draw so scaling uses this view's current width and height; this
            // also resets every lesson's legend flag to 0 and then 1.
            calculateData();
            
            boolean historyshowtime = PreferenceManager.getDefaultSharedPreferences(DiagramActivity.this).getBoolean("historyshowtime", false);
            
            boolean showtimestamp = PreferenceManager.getDefaultSharedPreferences(DiagramActivity.this).getBoolean("showtimestamp", false);
            
            
            
            paint.reset();
            
         // diagramm ausserhalb des infobereiches:
           
            
            float orgs = paint.getTextSize();
            
            paint.setColor(Color.DKGRAY);
            	
            // Plot area: the lower half of the view, from x 10 to 73 pixels short of the right
            // edge, leaving that margin for target labels.
            canvas.drawRect( 10, this.getHeight()/2-5,  this.getWidth()-73, this.getHeight()-5, paint);
            
            paint.setColor(Color.BLACK);
            
            canvas.drawLine( 10, this.getHeight()/2-5,  10, this.getHeight()-5, paint);
            canvas.drawLine( 10, this.getHeight()-5,  this.getWidth()-73, this.getHeight()-5, paint);
            canvas.drawLine( this.getWidth()-73, this.getHeight()/2-5,  this.getWidth()-73, this.getHeight()-5, paint);
            
            
           
            paint.setColor(Color.BLACK);
            
           
            // Baseline of the bars; each bar height is subtracted from it.
            float ay=this.getHeight()- 10;
            
          
            
            int myfs = getMyApplication().getTextSize();
            
            String info1 = getMyApplication().selectedProgram().getName() + ": " + getMyApplication().selectedPerson().getName();
            
            // Drawn twice, one pixel apart, for a bolder header.
            canvas.drawText(info1, 10, myfs, paint);
            canvas.drawText(info1, 11, myfs, paint);
            
            // myfs now holds the y position of the next legend line.
            myfs += getMyApplication().getTextSize();
            
            
            
            
            diapaint.reset();
            diapaint.setColor(Color.WHITE);
            
            SimpleDateFormat workingsdf = historyshowtime?sdfdwt:sdfdot;
            
            paint.setColor(Color.WHITE);
            
            
            for (int p=0; p<sdlist.size();p++) {
 				SportyDiagram rsd = sdlist.get(p);	
 				
 				diapaint.setColor(COLORS[rsd.getColor()]);
 				
 				 // Training entries are drawn as dashed lines and other entries as solid lines.
 				 if (rsd.h.isTraining()) {
 					
 					diapaint.setPathEffect(dashPath1);
 					diapaint.setStyle(Style.STROKE);
 					diapaint.setStrokeWidth(2);
 					canvas.drawLine (rsd.x, ay,  rsd.x, ay - rsd.y, diapaint );
 					diapaint.setPathEffect(null);
 					
 					diapaint.setStyle(Style.FILL);
 	    			
				 } else {
	    			 diapaint.setStrokeWidth(2);
					canvas.drawLine (rsd.x, ay,  rsd.x, ay - rsd.y, diapaint );
				
				}
 				
 				
 				// save and restore confine the -60 degree rotation to this label, which pivots at
 				// the top of its bar.
 				canvas.save();
 	            
 				 canvas.rotate(-60, rsd.x+5, ay - rsd.y);
 				 
 				String t = getMyApplication().selectedProgram().getTranslation(rsd.h.getResult());
 				
 					if (showtimestamp) {
 						t+=" - " +workingsdf.format( rsd.h.getDate());
 					}
 					
 				 canvas.drawText(t, rsd.x+5 , ay - rsd.y-2, diapaint);
 	            
 				 
 	            canvas.restore();
 	            
 	            
 	            
 	           long[] lessonScale =semap.get(rsd.getSEId());
 	            
 	           // State 1 holds only for the first drawn point of each lesson after calculateData.
 	           // Setting it to 2 below keeps the target lines and the legend entry to one per
 	           // lesson.
 	           if (lessonScale[3]==1) {
				   
 	                for (int ti=0; ti<lessonScale[4];ti++) {
 	                	String ptar=((Lesson)rsd.se).getTargetting().getTargets().get(ti);
 	                	String wss = getMyApplication().selectedProgram().getTranslation(ptar);
					   
					   
 	                	// Target labels sit in the right margin at the target's scaled height.
 	                	canvas.drawText(wss, this.getWidth()-70 , ay - lessonScale[5+ti], diapaint);
 	                	
 	                	diapaint.setPathEffect(dashPath2);
 	                	diapaint.setStyle(Style.STROKE);
 	                	diapaint.setStrokeWidth(1);
 	                	canvas.drawLine (10, ay - lessonScale[5+ti],  this.getWidth()-73, ay - lessonScale[5+ti], diapaint);
 	                	diapaint.setPathEffect(null);
 	                	diapaint.setStyle(Style.FILL);
 	                }
 	                
 	                lessonScale[3]=2;
 	                
 	               SportyElement se = rsd.se;
 	               
 	               paint.setColor(COLORS[rsd.color]);
 	              paint.setTextSize(getMyApplication().getTextSize());
 	   	           
 	   	          // Legend row: a colored star and the lesson's path name, then myfs advances one
 	   	          // text line.
 	   	          canvas.drawText("*", 8 , myfs, paint);
 	   	          paint.setTextSize(orgs);
 	   	          paint.setColor(Color.BLACK);
 	   	          canvas.drawText(se.getPathName(1,false) , 18 , myfs, paint);
 	   	          
 	              myfs += getMyApplication().getTextSize();
 	           }
 			}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.diagram_menu, menu);

        return true;
    }

 @Override
 public void onCreateContextMenu(ContextMenu menu, View v,
         ContextMenuInfo menuInfo) {
	 super.onCreateContextMenu(menu, v, menuInfo);
	 
	 if (!isTitleMenu(menu, v, menuInfo)) 
		 getMenuInflater().inflate(R.menu.diagram_menu, menu);

 }
 
 @Override
 public boolean onContextItemSelected(MenuItem item) {
	// Context menu items share the options handling.
	return onOptionsItemSelected(item);
 }
    
    @Override
    public boolean onOptionsItemIdSelected(int itemid) {
    	
            switch (itemid) {
    		
    		case R.id.save_image:
    			{
    				// Renders the view into an offscreen bitmap over a white background; draw runs
    				// onDraw, so the data is recomputed for the export.
    				Bitmap b = Bitmap.createBitmap (demoview.getWidth(),demoview.getHeight(), Bitmap.Config.ARGB_8888);
    				Canvas c = new Canvas (b);
    				
    				 demoview.setDrawingCacheEnabled(true);
    				    
    				    Rect rect = new Rect( demoview.getLeft(), demoview.getTop(), demoview.getRight(), demoview.getBottom() );

    				    Paint p = new Paint();
    				    p.setColor(Color.WHITE);
    				    c.drawRect(rect, p);

    				    demoview.draw(c);

    				    demoview.setDrawingCacheEnabled(false);
    				    
    				    try  {
    				        // Saved under the public external "Sport-Ii" directory, which is
    				        // created if missing.
    				        String sdCardPathName = Environment.getExternalStoragePublicDirectory("Sport-Ii").toString();
    				        (new File (sdCardPathName)).mkdirs();

    				       
    				        SimpleDateFormat dts =SportyApplication.dDateTimeStamp;
    				        
    				        String nam = getMyApplication().selectedProgram().getName();
    				        
    				        String namm = dts.format(getMyApplication().getToday()) + nam;
    				        

    				        // The file name is the timestamp plus the program name, with every
    				        // character that is not a letter or digit removed.
    				        String validn = "";
    				        
    				        for (int pos=0; pos<namm.length();pos++) {
    				        	char ch = namm.charAt(pos);
    				        	if (Character.isLetterOrDigit(ch))
    				        		validn+=ch;
    				        }
    				        
    				        FileOutputStream fos = new FileOutputStream(new File ( sdCardPathName+"/"+validn+ ".jpeg"));
    				        
    				        b.compress(Bitmap.CompressFormat.JPEG, 100, fos);

    				        fos.flush();
    				        fos.close();

    				       
    				        Toast.makeText(this, getString(R.string.dia_info3) + ' ' + sdCardPathName+"/"+validn+ ".jpeg", Toast.LENGTH_LONG).show();
    				        
    				    } catch(IOException e) {
    				    	Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
    				    }
    				
    				
    			}
    		break;
    		
            case R.id.lesson_select:
        	
        	// Marks the selector for diagram lessons; request code 100 is matched in
        	// onActivityResult.
        	getMyApplication().setItemSelector("DIA");
        	
        	startActivityForResult(new Intent(this,LessonSelectActivity.class), 100 );
        	break;
    		
    		}
    	        

          return true;
       }
     
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	       // After a successful selection, re-enables the no-data alert and recomputes before
	       // requesting a redraw.
	       if (requestCode == 100) {
	             if(resultCode == RESULT_OK){
	           
	            	nodataShown = false;
	            	calculateData();
	            	
	            	demoview.invalidate();
	    
	             }
	       }
	}

}
