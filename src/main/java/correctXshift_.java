/*
 * Lets the user correct a sideways misalignment between interleaved rows of an 8-bit greyscale
 * image by sliding every odd row left or right one pixel at a time. run copies the current image
 * into a hidden input copy and a displayed output preview, then opens a small Swing panel whose
 * buttons call back into the plugin. Each + or - press changes the shared counter offset, and
 * shift redraws the preview's odd rows from the original. Apply writes the preview back into the
 * original image, or for a stack the same offset onto every slice, then closes the preview and the
 * panel.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.PlugIn;
import ij.process.ByteProcessor;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class correctXshift_ implements PlugIn{

  
	ImagePlus OriginalImage;
	String ImageName;
	int Original_ID;
	int width,height;
  Object pixels;
 
  ImagePlus input;
  int Input_ID;
  
  ImagePlus output;
  int Output_ID;
  	
  
  /**
   * Set to the image height in run; it bounds the odd-row loop in shift.
   */
  int numberofrows;
  /**
   * Reusable buffer for one image row, sized to the width in run.
   */
  int [] row;
  /**
   * Running horizontal offset in pixels: positive moves odd rows right, negative moves them left;
   * shift, Reset and shiftStack all read and rewrite it.
   */
  int counter;
  int ImageType;
	correctXshiftPanel panel;
  JFrame frame ;
  int slice;
  int nslices;
  
  	/**
  	 * Apply needs the preview and frame that run creates, since both branches close them.
  	 */
  	public void Apply(){
      if(nslices>1)
      {
        shiftStack(counter);
  	  output.close();
  	  frame.dispose();}
      else{
  	
        WindowManager.getImage(Original_ID).setProcessor(ImageName,output.getProcessor());
  	  output.close();
  	  frame.dispose();
  	
      
      }
    }
    
    
       /**
        * The +1 then -1 calls leave counter at 0 while redrawing the odd rows unshifted and
        * setting the title to a correction of 0 pixels.
        */
       public void Reset(){
  	WindowManager.getImage(Output_ID).setProcessor(input.getTitle(),input.getProcessor());
  	
  	counter=0;
  	
    shift(1);
    shift(-1);
       }
  	 
 public void run(String arg) { 

  	if(WindowManager.getImageCount()==0) {
  	  IJ.error("No image");return;}
  	 
  	OriginalImage = WindowManager.getCurrentImage();
  	slice = OriginalImage.getCurrentSlice();
  	nslices = OriginalImage.getStackSize();
	  pixels = OriginalImage.getImageStack().getProcessor(slice).getPixelsCopy();
  	ImageName = OriginalImage.getShortTitle();
  	Original_ID = OriginalImage.getID();
  	width = OriginalImage.getWidth();
  	height = OriginalImage.getHeight();
  	row = new int[width];
  	
  	
  	numberofrows=0;
  	counter=0;
  	ImageType =0;
  
  	
  	
  	
  	 
  	 try{ 
        UIManager.setLookAndFeel(
            UIManager.getSystemLookAndFeelClassName());
     } 
     catch (Exception e) { 
           e.printStackTrace(); 
         } 
  	
  	ImageType = OriginalImage.getType();
  	
  	 // Only the GRAY8 case builds the preview and the panel; any other type reports an error and
  	 // returns before a frame exists.
  	 switch(ImageType) 
  	 { 
  	 case ImagePlus.GRAY8:   
  	 	input = new ImagePlus("Input",new ByteProcessor(width,height));
  	  output = new ImagePlus ("Output",new ByteProcessor(width,height));
  	 
  	      
   	
   	
  panel = new correctXshiftPanel(this);
  frame = new JFrame ("Correct X shift");

  frame.getContentPane().add(panel);
  
  
  frame.setSize(250,150);
  
  frame.setResizable(false);
  frame.setVisible(true);
   	
   	
  	 
  	 numberofrows=height;
  	 // Input keeps an unmodified copy of the current pixels so Reset can restore the preview;
  	 // output gets its own byte processor built from that copy.
  	 pixels = OriginalImage.getProcessor().getPixelsCopy();
  	 input.getProcessor().setPixels(pixels);
  	  Input_ID = input.getID();
  	  Output_ID = output.getID();
  	  
  	  
  	  
  	  
  	   	output.setProcessor("Correct this image then click on Apply", new ByteProcessor(input.getImage()));
  	    
  	  output.show();
     break;
     
  	 default:
  	   {
  	   	IJ.error("Image type not supported","This plugin supports only 8-bit greyscale images ");
  	   return;}
  	 
	       }
     }

   
   // Shifts every odd row horizontally by the accumulated offset, padding with 0
   public void shift (int value){
  	 
  	 int cpt;
  	 String title;
  	 counter+=value;
    
    // Starting at 1 with step 2 touches only odd rows; even rows of the output keep the pixels
    // they were copied with.
    for ( int i=1; i< numberofrows; i+=2)
    { 
		    // Rows are read from the original image, not the preview, so each call rebuilds from
		    // the absolute offset and repeated presses never compound losses at the edges.
		    OriginalImage.getProcessor().getRow(0,i, row,row.length);
		    int[] dst = new int [row.length];
		
	      // With width 5 and counter 2, dst becomes 0,0,r0,r1,r2; with counter -2 it becomes
	      // r2,r3,r4,0,0, so pixels pushed past an edge are dropped.
	      if(counter>0)
		    {
			    for(cpt=counter; cpt<row.length; cpt++)
			    {
				    dst[cpt] = row[cpt-counter];
				    
		        }
		      for(int j=0; j<counter; j++)
				  {dst[j]=0;}
	  	    }
  	    else if(counter<0)
  	    { 
	    	  for(cpt=0; cpt<(row.length)+counter; cpt++)
	    	  {
	    		 dst[cpt] = row[cpt-counter];
	    		  
	    	  }
	    	  for(int j=(row.length)+counter; j<row.length; j++)
	    	  {dst[j]=0;}
  	    }
        else if(counter == 0)
        {
        for(int j=0; j<row.length; j++)
	      {
		      dst[j]=row[j];}
	      }
  	  output.getProcessor().putRow(0,i,dst,dst.length);
    }
    title = ImageName+": Correction = "+IJ.d2s(counter,0)+" pixels";
  	WindowManager.getImage(Output_ID).setProcessor(title,output.getProcessor());
  	WindowManager.getImage(Output_ID).updateAndDraw();
  	
  	     
  	 
   }
   
   public void shiftStack(int value){
     
    // The argument is replaced by the current offset and counter is zeroed, so shift(value) gives
    // each slice exactly that offset.
    value = counter;
    counter = 0;
    nslices = OriginalImage.getImageStack().getSize();
    
  for(int j=1;j<nslices+1; j++ ){
    
    IJ.showProgress(j, nslices);
    // Selecting slice j makes the original's processor return that slice, which is what shift
    // reads rows from; the output is rebuilt from the same slice so its even rows match.
    WindowManager.getImage(Original_ID).setSlice(j); 
    pixels = WindowManager.getImage(Original_ID).getProcessor().getPixelsCopy();
     
    output.setProcessor("Correcting", new ByteProcessor(WindowManager.getImage(Original_ID).getProcessor().createImage()));
  
  // Every slice, the one that was current at launch included, receives the offset.
    shift(value);
     
   // Zeroing again stops the offset from adding up across slices; counter is 0 once the loop ends.
   counter = 0;
   
   output.updateAndDraw();
  	WindowManager.getImage(Original_ID).setProcessor(ImageName,output.getProcessor());
   WindowManager.getImage(Original_ID).updateAndDraw();}
   
   
    }
			                        
/**
 * Each button only forwards to a plugin method through owner, so the offset and images all live in
 * correctXshift_.
 */
static class correctXshiftPanel extends JPanel {
  final correctXshift_ owner;
   
    
        
        /** Creates new form correctXshiftPanel */
public correctXshiftPanel(correctXshift_ owner){
this.owner =  owner;
        initComponents();
}
  
 
      /** This method is called from within the constructor to
     * initialize the form.
     */

private JButton Reset;
    private JButton Apply;
    private JButton Moins;
    private JButton Plus;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    

private void initComponents() {
  

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jPanel2 = new JPanel();
        Plus = new JButton();
        Moins = new JButton();
        Reset = new JButton();
        Apply = new JButton();
        // Two rows: the label block on top and the four buttons below.
        this.setLayout(new GridLayout(2, 1, 10, 20));
        jPanel1.setLayout(new GridLayout(2, 1));

        jLabel1.setFont(new Font("Tahoma", Font.BOLD, 11));
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText("Cellular Imaging Facility");
        jPanel1.add(jLabel1);

        jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel2.setText("Jane Doe 2006");
        jPanel1.add(jLabel2);

        this.add(jPanel1);
        Plus.setText("+");
        Plus.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                owner.shift(1);
            }
        });

        jPanel2.add(Plus);

        Moins.setText("-");
        Moins.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
              owner.shift(-1);
            }
        });

        jPanel2.add(Moins);

        Reset.setText("Reset");
        Reset.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
              owner.Reset();
            }
        });

        jPanel2.add(Reset);

        Apply.setText("Apply");
        Apply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
              owner.Apply();
            }
        });

        jPanel2.add(Apply);

  this.add(jPanel2);

}

}}
