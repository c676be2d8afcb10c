/*
 * Builds a panel that rewrites text inside every file under a chosen directory whose name ends
 * with a given extension. The reemplaza action is bound to the panel's button. It copies the four
 * text fields into shared fields, refuses blank input or a second concurrent run, and returns a
 * Reemplazator task for the application framework to run in the background. That task first
 * gathers every matching path, then calls fileMatch on each one, which replaces the pattern line
 * by line and rewrites the file only when something changed. Progress and results reach the label
 * and text area through invokeAndWait, and search_flag is cleared once the loop ends.
 */
package ralribex;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;

public class JPanelDemapper extends JPanel {
  /**
   * Copied from the text fields by reemplaza on the event thread and read by the background task;
   * resultado is per-line scratch space for fileMatch.
   */
  String startdir, patt, newtext, fileExt, resultado;
  JTextArea outarea;
  JLabel fileslab;
  /**
   * Set by reemplaza when a task is handed out and cleared at the end of doInBackground; while it
   * is true, further clicks only show the busy message.
   */
  boolean search_flag;
  private ResourceMap resourceMap = Application.getInstance(RalriBexApp.class).getContext().getResourceMap(JPanelDemapper.class);
  
  // Swing worker Thread
  private class Reemplazator extends Task<Object, Void> {
    Reemplazator(Application app) {
      super(app);
    }
    /**
     * Runs off the event thread, so every change to the label or text area here is passed to
     * doUpdate, and each call blocks until it has run, which keeps the updates in order.
     */
    protected Object doInBackground() {
      List filelist = new ArrayList();
      final String sep = System.getProperty("line.separator");
      doUpdate(new Runnable() {
        public void run() {
          outarea.setText("");
          fileslab.setText("");
        }
      });
      // The whole list is built before any file is touched, so the count shown and the progress
      // denominator are fixed up front.
      getFileList(new File(startdir), filelist);
      final int size = filelist.size();
      setProgress(0);
      doUpdate(new Runnable() {
        public void run() {
          fileslab.setText(
               resourceMap.getString("Encontrados") +
              " "+size+" " +
               resourceMap.getString("Ficheros"));
        }
      });
      // With no files the loop body never runs, so the division by size never sees zero; with size
      // 4 the progress steps are 25, 50, 75 and 100.
      for(int i = 0; i < size; i++) {
        final String fn = (String)filelist.get(i);
        final boolean b = fileMatch(fn, patt);
        setProgress((i + 1) * 100 / size);
        setMessage(fn);
        // fn and b are final copies so the Runnable can capture them; only files that matched get
        // a line in the output.
        doUpdate(new Runnable() {
          public void run() {
            if(b)
              outarea.append(resourceMap.getString("Modificado") +
                " " + fn + sep);
          }
        });
      }
      doUpdate(new Runnable() {
        public void run() {
          outarea.setCaretPosition(0);
          fileslab.setText("");
        }
      });
      // Cleared only after every file has been processed, which lets reemplaza hand out a new task
      // again.
      search_flag = false;
      return null;
    }
    /**
     * invokeAndWait blocks this worker until the Runnable has run on the event thread; an
     * exception from it is printed and the worker carries on.
     */
    void doUpdate(Runnable r) {
      try {
        SwingUtilities.invokeAndWait(r);
      } catch(InvocationTargetException e1) {
        System.err.println(e1);
      } catch(InterruptedException e2) {
        System.err.println(e2);
      }
    }
    // Get a list of all files recursively (recurse sub-directories)
    void getFileList(File f, List list) {
      if(f.isDirectory()) {
        // First get all sub-directories
        File[] entries = f.listFiles(new FileFilter() {
          public boolean accept(File arg0) {
            return arg0.isDirectory();
          }
        });
        if(entries != null) {
          for(int i = 0; i < entries.length; i++) {
            getFileList(entries[i], list);
          }
        }
        // Then add all files
        File[] fich = f.listFiles(new FilenameFilter() {
          public boolean accept(File arg0, String arg1) {            
            // The name is lowercased but fileExt is compared as entered, so with the default
            // ".map" a file named A.MAP is included.
            return arg1.toLowerCase().endsWith(fileExt);
          }
        });
        if(fich != null) {
          for(int i = 0; i < fich.length; i++) {
            list.add(fich[i].getAbsolutePath());
          }
        }
      } else if(f.isFile() && f.getName().toLowerCase().endsWith(fileExt)) {
        list.add(f.getAbsolutePath());
      }
    }
    // Returns true if 'patt' appears in file 'fn'; the file is then rewritten with the replacement
    boolean fileMatch(String fn, String patt) {
      String finlinea = System.getProperty("line.separator");
      boolean found = false;
      try (BufferedReader br = new BufferedReader(new FileReader(fn))) {
        String str;      
        StringBuffer sb=new StringBuffer(); 
        
        while((str = br.readLine()) != null) {
           resultado = str;
          
          if(str.indexOf(patt) != -1) {
            found = true;

            resultado = "";
            // Only the first occurrence per line is replaced: with patt ".ozf2" and newtext
            // ".png", the line "a.ozf2 b.ozf2" becomes "a.png b.ozf2".
            resultado = resultado + str.substring(0, str.indexOf(patt)) + newtext;
            resultado = resultado + str.substring(str.indexOf(patt) + patt.length());
            
             // Each changed line is echoed into the output area as the old text, a dash, then the
             // new text.
             final String linea = str + " - " + resultado + finlinea;
             doUpdate(new Runnable() {
               public void run() {
                 outarea.append(linea);
               }
             });
          }
          
          // Every line, changed or not, is rejoined with the platform line separator, so the
          // rewritten file uses that separator throughout and ends with one.
          sb.append(resultado + finlinea);
          
        }
        
        br.close();
        
        //se graba el fichero
        if (found){
            // Opening with append false truncates the file before the rebuilt text is written;
            // FileReader and FileWriter both use the platform default encoding.
            File TextFile = new File(fn);
            try (FileWriter TextOut = new FileWriter(TextFile,false)) {
              TextOut.write(sb.toString());
            }
        }
        
      } catch(IOException e) {
        System.err.println(e);
        // the file could not be read or rewritten, so it is not reported as modified
        found = false;
      }
      return found;
    }
  } // ...End of inner class
   
  @Action
  public Task reemplaza() {
    startdir = dirfield.getText();
    patt = pattfield.getText();
    newtext=newtextfield.getText();
    fileExt=extfield.getText();
    // All four fields must be non-blank after trimming, but the untrimmed values are the ones
    // used, so a pattern with surrounding spaces is searched with those spaces.
    if(startdir == null || startdir.trim().equals("") || patt == null ||
         patt.trim().equals("") || newtext == null ||
         newtext.trim().equals("") || fileExt == null || fileExt.trim().equals("")) {
      
      JOptionPane.showMessageDialog(this,
        resourceMap.getString("Invalid"), "Error", JOptionPane.ERROR_MESSAGE);
      return null;
    }
    if(search_flag) {
      JOptionPane.showMessageDialog(this,
         resourceMap.getString("Buscando"),"Error", JOptionPane.ERROR_MESSAGE);
      return null;
    } else {
      // The flag is set here on the event thread before the task exists, so a quick second click
      // already sees it.
      search_flag = true;
      return new Reemplazator(Application.getInstance(RalriBexApp.class));
    }
  }

  private JTextField dirfield, pattfield, newtextfield, extfield;

  /**
   * Places six sub-panels in a 5 by 2 grid: directory, extension, pattern, replacement, a note and
   * the button. Below them go the file-count label and a scrolling output area, and the fields
   * start as .map, .ozf2 and .png.
   */
  public JPanelDemapper() {
    JPanel paneltop = new JPanel();
    JPanel panelbot = new JPanel();
    paneltop.setLayout(new GridLayout(5,2));
    
    // Panel (directory selection)
    JPanel panel1 = new JPanel();
    JButton buttonDir = new JButton(resourceMap.getString("Directorio")); 
    dirfield = new JTextField(25);
    // The chooser returns directories only; approving copies the path into startdir and dirfield,
    // and because reemplaza reads dirfield again, a typed path works too.
    buttonDir.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {	
          
           JFileChooser fileChooser = new JFileChooser();
           fileChooser.setSelectedFile(new File("."));
           int returnValue;

           fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
           fileChooser.setAcceptAllFileFilterUsed(false);
           
           returnValue = fileChooser.showOpenDialog(JPanelDemapper.this);

           if (returnValue == JFileChooser.APPROVE_OPTION) {
             File dir = fileChooser.getSelectedFile();
             startdir = dir.toString(); 
             dirfield.setText(dir.toString());
             
            }
           
      }
    });
    panel1.add(buttonDir);
    panel1.add(dirfield);
    JPanel panel8 = new JPanel();
    panel8.add(new JLabel(resourceMap.getString("Ext_modificar"))); 
    extfield = new JTextField(10);
    extfield.setText(".map");
    panel8.add(extfield);    
    JPanel panel2 = new JPanel();
    panel2.add(new JLabel(resourceMap.getString("Text_modificar")));
    pattfield = new JTextField(10);
    pattfield.setText(".ozf2");
    panel2.add(pattfield);
    JPanel panel3 = new JPanel();
    panel3.add(new JLabel(resourceMap.getString("Nuevo")));
    newtextfield = new JTextField(10);
    newtextfield.setText(".png");

    panel3.add(newtextfield);
    JPanel panel4 = new JPanel();
      
    
    JButton button = new JButton();    
    // The button takes its behavior from the reemplaza action in the panel's action map; the
    // setText call after setAction overrides the text the action supplied.
    ActionMap actionMap = Application.getInstance(RalriBexApp.class)
            .getContext().getActionMap(JPanelDemapper.class, this);
    button.setAction(actionMap.get("reemplaza"));
    button.setText(resourceMap.getString("Reemplazar"));    
    panel4.add(button);
    JPanel panel5 = new JPanel();
    panel5.add(new JLabel(resourceMap.getString("Contribucion")));
    JPanel panel6 = new JPanel();
    fileslab = new JLabel();
    panel6.add(fileslab);
    JPanel panel7 = new JPanel();
    outarea = new JTextArea(10, 60);
    outarea.setEditable(false);
    JScrollPane jsp = new JScrollPane(outarea,
      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    panel7.add(jsp);
    
    paneltop.add(panel1);
    paneltop.add(panel8);    
    paneltop.add(panel2);
    paneltop.add(panel3);
    paneltop.add(panel5);
    paneltop.add(panel4);    
    panelbot.add(panel6);
    panelbot.add(panel7);

    // Add top and bottom panels to the base panel 'this'
    JPanel panel = new JPanel();
    panel.setLayout(new GridLayout(2,1));
    panel.add(paneltop);
    panel.add(panelbot);
    add(panel);
  }
}
