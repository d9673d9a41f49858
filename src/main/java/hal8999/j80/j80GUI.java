/*
 * Builds the emulator window around a 640x400 screen panel and a menu bar, creates the PC8000
 * machine from the loaded settings, and starts it on its own thread once all listeners are in
 * place. Key, focus and mouse events from the panel go straight to the machine; the held set, the
 * pen flag and the user's pause flag are shared between these listeners and the menu actions.
 * Menus are built by the helpers menu, config, item, check and file, and every action passes
 * through act. The machine's toggles return the new state, which is written both to the check mark
 * and to cfg. On quit, store stops the machine and writes the settings file.
 */
package hal8999.j80;

import hal8999.j80.pc80.sound.SoundIF;
import hal8999.j80.util.JMenuBar80;
import hal8999.j80.util.JPanel80;
import hal8999.util.Config80;
import hal8999.util.Utilities80;

import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.BitSet;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.UnaryOperator;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/*****************************************************************************
 *  Main window: the screen, the menus of every job, keys and mouse.
 *  Menus pause the machine while open; an action ends with resume() unless
 *  the user paused the machine.
 *****************************************************************************/
public final class j80GUI extends JFrame {
  /**
   * Labels of the PCG submenu: label i is on the item that calls togglePCGmode(i).
   */
  private static final String[] PCG={ "PCG ON","PCG : 0x00-0x7F","New Type PCG8100","Enhanced PCG" };
  private static final String[] MIXER={ "Off","Plain","Bright 1","Bright 2" };
  /**
   * Refresh choices in ms. The pick is written to cfg.fps, which also sets the starting selection.
   */
  private static final int[] FPS={ 16,33,50,100 };
  /**
   * Labels of the sound RAM groups: index g is passed to loadSndRAM and saveSndRAM.
   */
  private static final String[] SND={ "SYS","BUS","PRN" };
  /** Suffixes of the dump files in the order of PC8000.dump. */
  private static final String[] DUMP={ ".dr",".jr",".n80",".er",".s0",".s1",".s2",".g0",".g1",".g2",".tr" };

  private final j80cfg cfg;
  private final JPanel80 panel;
  private final JMenuBar80 bar;
  private final PC8000 pc80;
  /** Paused by the user. */
  private boolean paused;
  /** The mouse is the light pen. */
  private boolean pen;
  /** Keys held down: the system's key repeat sends presses without releases, and only the first
   *  reaches the machine (a repeated press would re-press the auto-fire key between its shots). */
  private final BitSet held=new BitSet();
  /** Directory of the next file chooser. */
  private File dir=new File(System.getProperty("user.dir"));

  /**
   * The settings are read on the launching thread; the window is built on the Swing event thread.
   */
  public static void main(final String[] args) {
    j80cfg cfg=j80cfg.load(args);
    SwingUtilities.invokeLater(() -> new j80GUI(cfg).setVisible(true));
  }

  public j80GUI(final j80cfg cfg) {
    this.cfg=cfg;
    panel=new JPanel80(this);
    bar=new JMenuBar80(this);
    panel.setPreferredSize(new Dimension(640,400));
    add(panel);
    setJMenuBar(bar);
    setResizable(false);
    pack();
    pc80=new PC8000(cfg,panel);
    setTitle(cfg.PC80name);
    // Each configured drive gets its image with -1, the same value the Insert item passes, rather
    // than an index picked from Disk in File.
    for(int i=0; i<cfg.diskImage.length; i++) if(cfg.diskImage[i]!=null) pc80.setDisk(cfg.diskImage[i],i,-1);
    if(cfg.keymap[1]!=null) pc80.setKeyboard(cfg.keymap[1],1);
    pc80.setFPS(cfg.fps);
    int state=pc80.getState();
    // Bit 0x08 of the state also gates the Volume submenu, and bit 0x04 gates the Disk menu. When
    // a bit is clear, the matching trace switch is greyed out.
    if((state & 0x08)==0) cfg.bugSW.setDisabled(PC8000.CFG_DEBUG_SOUND);
    if((state & 0x04)==0) cfg.bugSW.setDisabled(PC8000.CFG_DEBUG_DISK);
    // The second pack sizes the frame again now that the menu bar holds menus, so the panel keeps
    // its preferred size.
    menus(state);
    pack();

    panel.setFocusable(true);
    // With traversal keys off, Tab reaches keyPressed instead of moving the focus.
    panel.setFocusTraversalKeysEnabled(false);
    panel.addKeyListener(new KeyAdapter() {
      @Override public void keyPressed(final KeyEvent e) {
        // Holding A yields press, press, press, release; only the first press reaches the machine,
        // and the release clears the bit.
        if(!held.get(e.getKeyCode())) { held.set(e.getKeyCode()); pc80.pressKey(e.getKeyCode()); }
        e.consume();
      }
      @Override public void keyReleased(final KeyEvent e) { held.clear(e.getKeyCode()); pc80.releaseKey(e.getKeyCode()); e.consume(); }
    });
    panel.addFocusListener(new FocusAdapter() {
      // An open menu takes the focus within the window: keep the typing of a text file going.
      @Override public void focusLost(final FocusEvent e) {
        // Focus that moves to a component of this same window, such as an open menu, keeps the
        // keys. Focus that leaves the window clears every key, so none stays pressed in the
        // machine.
        if(e.getOppositeComponent()!=null && SwingUtilities.getWindowAncestor(e.getOppositeComponent())==j80GUI.this) return;
        held.clear();
        pc80.resetKeyboard();
      }
    });
    MouseAdapter mouse=new MouseAdapter() {
      @Override public void mousePressed(final MouseEvent e) {
        // A click gives the panel the keyboard focus again.
        panel.requestFocusInWindow();
        // Pen mode sends the coordinates; otherwise a press goes to the touch panel, if one is
        // loaded.
        if(pen) pc80.inputPen(e.getX(),e.getY());
        else if(pc80.getPanelName()!=null) pc80.pressPanel(e.getX(),e.getY());
      }
      @Override public void mouseDragged(final MouseEvent e) { if(pen) pc80.inputPen(e.getX(),e.getY()); }
      @Override public void mouseReleased(final MouseEvent e) { if(pen) pc80.inputPen(); }
    };
    panel.addMouseListener(mouse);
    panel.addMouseMotionListener(mouse);
    // Registering the panel makes Swing ask getToolTipText for touch panel labels.
    ToolTipManager.sharedInstance().registerComponent(panel);
    // Closing the window goes through quit, so the settings are saved.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override public void windowClosing(final WindowEvent e) { quit(); }
    });
    // The machine thread starts last, after every menu and listener exists.
    new Thread(pc80,"PC8000").start();
  }

  private void menus(final int state) {
    JMenu m=menu(null,"System",null);
    item(m,"Reset",pc80::reset);
    // The supplier's result sets both cfg and the check mark, so the machine's state wins.
    check(m,"Clear RAM on Reset",cfg.clear,() -> cfg.clear=pc80.toggleClear());
    check(m,"Pause",false,this::togglePause);
    m.addSeparator();
    config(m,"CPU Speed",cfg.doubler,pc80::setDoubler);
    check(m,"No Sound Sync",cfg.boost,() -> cfg.boost=pc80.toggleBoost());
    // The machine is paused before the clock changes; act resumes it afterwards unless the user
    // paused.
    if(cfg.PC80type==PC8000.CFG_ID_88X2) config(m,"CPU Clock",cfg.clock,v -> { pc80.pause(); pc80.setClock(v); });
    if(cfg.PC80type>=PC8000.CFG_ID_88V2) config(m,"BASIC",cfg.basic,this::setBasic);
    // The callback gets the bit number; after the flip, the BASIC choice is set to match the new
    // switches.
    config(m,cfg.DIPname==null ? "DIP SW" : cfg.DIPname,cfg.dipSW,b -> {
      pc80.toggleMode(b);
      cfg.basic.setValue(pc80.getBasicMode());
    });
    m.addSeparator();
    // The machine stays paused while the modal dialog is open; act resumes it once the dialog
    // closes.
    item(m,"Media Info...",() -> { pc80.pause(); JOptionPane.showMessageDialog(this,pc80.getImageList()); });
    item(m,"Quit",this::quit);

    m=menu(null,"Display",null);
    // The job returns the chosen file itself, so file() can take its folder for the next chooser.
    file(m,"Screenshot...",true,f -> { pc80.takePhoto(f); return f; },null);
    JMenu s=menu(m,"Photo Page",null);
    // p is a per-page copy for the lambda; pages 0..7 are labelled 1..8.
    for(int i=0; i<8; i++) { int p=i; item(s,"Page "+(i+1),() -> pc80.takePhoto(p)); }
    config(m,"Photo Mixer",new Config80(MIXER,0),pc80::setMixer);
    config(m,"Refresh",new Config80(FPS,""," ms",cfg.fps),v -> pc80.setFPS(cfg.fps=v));
    if(cfg.PC80type>=PC8000.CFG_ID_8801) {
      config(m,"Monitor",cfg.crtout,pc80::setCRTmode);
      check(m,"VA Hi-Res",cfg.vaout,() -> cfg.vaout=pc80.toggle88VA());
    }
    file(m,"Colour File...",false,f -> pc80.setDisplay(f,false),f -> cfg.display[0]=f);
    if(cfg.PC80type>=PC8000.CFG_ID_88V2) {
      file(m,"Analog Colour File...",false,f -> pc80.setDisplay(f,true),f -> cfg.display[1]=f);
      item(m,"Digital Colour Table",() -> pc80.setCRTmode(-1));
      item(m,"Analog Colour Table",() -> pc80.setCRTmode(-2));
    }
    // The returned state also switches the mouse listeners between pen input and touch panel.
    check(m,"Light Pen",false,() -> pen=pc80.toggleLightPen());
    if(cfg.PCGname!=null) {
      s=menu(m,cfg.PCGname,null);
      check(s,PCG[0],cfg.pcg,() -> cfg.pcg=pc80.togglePCGmode(0));
      if(cfg.PC80type==PC8000.CFG_ID_8001) {
        check(s,PCG[1],cfg.dip,() -> cfg.dip=pc80.togglePCGmode(1));
        check(s,PCG[2],cfg.newtype,() -> cfg.newtype=pc80.togglePCGmode(2));
        // Shown only when enhance is 1. It starts checked, and its result is not kept in cfg.
        if(cfg.enhance==1) check(s,PCG[3],true,() -> pc80.togglePCGmode(3));
      }
    }

    m=menu(null,"Keyboard",null);
    check(m,"KANA",false,pc80::toggleKana);
    if(cfg.caps) check(m,"CAPS",false,pc80::toggleCaps);
    check(m,"Romaji",false,pc80::toggleRome);
    // On or off is kept as the sign of the rate: rate 10 switched off becomes -10, and on again
    // becomes 10.
    JCheckBoxMenuItem fire=check(m,"Auto Fire",cfg.spc.getValue()>0,() -> {
      boolean on=pc80.toggleBlaster();
      cfg.spc.setValue(on ? Math.abs(cfg.spc.getValue()) : -Math.abs(cfg.spc.getValue()));
      return on;
    });
    // setBlaster returns whether auto fire is now on, which resyncs the Auto Fire check mark.
    config(m,"Auto Fire Rate",cfg.spc,v -> fire.setSelected(pc80.setBlaster(v)));
    config(m,"Key Stroke",cfg.kbf,pc80::setTimer);
    // held must be cleared too; otherwise the next press of a key still marked held would be
    // dropped by the key listener.
    item(m,"Release All Keys",() -> { held.clear(); pc80.resetKeyboard(); });
    m.addSeparator();
    file(m,"Type Text File...",false,pc80::setInputFile,null);
    file(m,"Key Map...",false,f -> pc80.setKeyboard(f,0),f -> cfg.keymap[0]=f);
    file(m,"Touch Panel...",false,f -> pc80.setKeyboard(f,1),f -> cfg.keymap[1]=f);
    // keep turns a null or folder result into null before it is stored as the touch panel map.
    item(m,"Close Touch Panel",() -> cfg.keymap[1]=keep(pc80.setKeyboard(null,1)));
    item(m,"Key Map of the Tape",() -> cfg.keymap[1]=keep(pc80.setRecommendKeyMap()));

    // Rebuilt at each opening, so the Eject and Stop Recording labels name the current tapes and
    // are greyed out when there is none.
    menu(null,"Tape",t -> {
      String play=pc80.getTapeName(false), rec=pc80.getTapeName(true);
      // The second argument of setTape selects the job here: 1 play, 0 next block, -1 previous, -2
      // record.
      file(t,"Play...",false,f -> pc80.setTape(f,1),null);
      item(t,"Eject"+(play==null ? "" : " : "+play),() -> pc80.setTape(null,1)).setEnabled(play!=null);
      item(t,"Next Block",() -> pc80.setTape(null,0));
      item(t,"Previous Block",() -> pc80.setTape(null,-1));
      item(t,"Start / Stop",pc80::togglePlay);
      check(t,"Pause at Each Title",cfg.play,() -> cfg.play=pc80.togglePauseMode());
      t.addSeparator();
      file(t,"Record...",true,f -> pc80.setTape(f,-2),null);
      item(t,"Stop Recording"+(rec==null ? "" : " : "+rec),() -> pc80.setTape(null,-2)).setEnabled(rec!=null);
      config(t,"Tape Speed",cfg.baud,pc80::setTapeSpeed);
      config(t,"USART Delay",cfg.delay,pc80::setDelay);
    });

    // Rebuilt at each opening, so drive titles, disk lists and the Online mark are current.
    if((state & 0x04)!=0) menu(null,"Disk",d -> {
      for(int i=0; i<cfg.diskImage.length; i++) {
        int drv=i;
        String[] title=pc80.getDiskTitle(drv);
        JMenu u=menu(d,"Drive "+(drv+1)+(title==null || title[0]==null ? "" : " : "+title[0]),null);
        file(u,"Insert...",false,f -> pc80.setDisk(f,drv,-1),f -> cfg.diskImage[drv]=f);
        item(u,"Eject",() -> { pc80.setDisk(null,drv,-1); cfg.diskImage[drv]=null; });
        String[] list=pc80.getDiskList(drv);
        // Shown only when the image file holds more than one disk; a pick reloads
        // cfg.diskImage[drv] with disk index k.
        if(list!=null && list.length>1)
          config(u,"Disk in File",new Config80(list,pc80.getDiskIndex(drv)),k -> pc80.setDisk(cfg.diskImage[drv],drv,k));
      }
      d.addSeparator();
      // The Online result is stored in cfg.powdsk.
      check(d,"Online",pc80.isDiskOnline(),() -> cfg.powdsk=pc80.setDiskOnline(!pc80.isDiskOnline()));
    });

    menu(null,"Printer",p -> {
      String paper=pc80.getPaperName();
      file(p,"Paper...",true,pc80::setPaper,null);
      item(p,"Remove Paper"+(paper==null ? "" : " : "+paper),() -> pc80.setPaper(null)).setEnabled(paper!=null);
    });

    m=menu(null,"Sound",null);
    // The machine is paused before the sound device is swapped.
    config(m,"Bus Sound Board",cfg.bus,v -> { pc80.pause(); pc80.setSoundBUS(v); });
    config(m,"Printer Port Device",cfg.prn,v -> { pc80.pause(); pc80.setSoundPRN(v); });
    if((state & 0x08)!=0) menu(m,"Volume",this::volumes);
    config(m,"Smoothing",cfg.smooth,pc80::setPatch);
    check(m,"Relay Click",cfg.motor,() -> cfg.motor=pc80.toggleRelaySnd());

    m=menu(null,"Memory",null);
    file(m,"Load N80...",false,pc80::loadN80RAM,null);
    file(m,"Save N80...",true,pc80::saveN80RAM,null);
    // Extended RAM items are greyed out when cfg.extram is 0.
    file(m,"Load Extended RAM...",false,pc80::loadExtRAM,null).setEnabled(cfg.extram!=0);
    file(m,"Save Extended RAM...",true,pc80::saveExtRAM,null).setEnabled(cfg.extram!=0);
    for(int i=0; i<SND.length; i++) {
      int g=i;
      file(m,"Load Sound RAM ["+SND[g]+"]...",false,f -> pc80.loadSndRAM(f,g),null);
      file(m,"Save Sound RAM ["+SND[g]+"]...",true,f -> pc80.saveSndRAM(f,g),null);
    }
    // A single chosen name yields one file per DUMP suffix, in PC8000.dump order.
    file(m,"Dump...",true,f -> { pc80.dump(dumpFiles(f)); return f; },null);
    m.addSeparator();
    config(m,"Trace",cfg.bugSW,pc80::toggleDebug);
  }

  /** One volume menu per slot in use, titled by the device. */
  private void volumes(final JMenu m) {
    // Each slot with a label gets a Volume config set to its stored level; slots labelled "== NC
    // ==" are shown greyed out.
    for(int g=0; g<cfg.vol.length; g++) for(int i=0; i<cfg.vol[g].length; i++) {
      String label=pc80.getVolLabel(g,i);
      if(label==null) continue;
      Config80 c=SoundIF.getConfig(SoundIF.CFG_ID_VOLUME);
      c.setValue(cfg.vol[g][i]);
      int group=g, slot=i;
      config(m,label,c,v -> pc80.setVolume(group,slot,v)).setEnabled(!label.endsWith("== NC =="));
    }
  }

  /** BASIC mode by the switch bits 0 and 19 (PC8000.getBasicMode), then a reset. */
  private void setBasic(final int mode) {
    // Example: d=0x80000 with mode 2 gives want=(0x80001)&~0x80000=0x1, so bits 0 and 19 both
    // differ.
    int d=pc80.getMode(), want=mode==0 ? d & ~1 : mode==1 ? d | 0x80001 : (d | 1) & ~0x80000;
    // toggleMode flips a bit, so only bits that differ from the target are toggled.
    for(int b : new int[]{ 0,19 }) if(((d ^ want) >> b & 1)!=0) pc80.toggleMode(b);
    cfg.dipSW.setValue(pc80.getMode());
    pc80.reset();
  }

  /** The user's pause; from a menu the machine first runs again, or togglePause would see the menu's pause. */
  private boolean togglePause() {
    // Unpausing only clears the flag; act then resumes the machine.
    if(paused) return paused=false;
    pc80.resume();
    // Polls every 10 ms while state bits 0x03 are both set; an interrupt aborts the program
    // through abend.
    try { while((pc80.getState() & 0x03)==0x03) Thread.sleep(10); }
    catch(InterruptedException e) { Utilities80.abend(e); }
    // The machine's answer becomes both the flag and the check mark.
    return paused=pc80.togglePause();
  }

  static File[] dumpFiles(final File f) {
    File[] name=new File[DUMP.length];
    // Name i is the chosen path with its suffix changed to DUMP[i].
    for(int i=0; i<name.length; i++) name[i]=new File(Utilities80.changeSuffix(f.getPath(),DUMP[i]));
    return name;
  }

  /**
   * Returns null when there is no file or the result is a folder.
   */
  private static File keep(final File f) { return f==null || f.isDirectory() ? null : f; }

  /** A menu on parent (the bar if null); with build, its items are made anew at each opening. */
  private JMenu menu(final JMenu parent,final String title,final Consumer<JMenu> build) {
    JMenu m=new JMenu(title);
    if(build!=null) m.addMenuListener(new MenuListener() {
      // Old items are removed first; otherwise each opening would add another copy.
      @Override public void menuSelected(final MenuEvent e) { m.removeAll(); build.accept(m); }
      @Override public void menuDeselected(final MenuEvent e) {}
      @Override public void menuCanceled(final MenuEvent e) {}
    });
    if(parent==null) bar.add(m); else parent.add(m);
    return m;
  }

  /** The labels of c: check items for a flag set (set gets the bit), else a radio group (set gets the value). */
  private JMenu config(final JMenu parent,final String title,final Config80 c,final IntConsumer set) {
    return menu(parent,title,m -> {
      ButtonGroup group=new ButtonGroup();
      boolean flags=c.getType()==Config80.TYPE_FLAGS;
      for(int i=0; i<c.size(); i++) {
        int v=c.getItemValue(i);
        // An entry with no label is skipped, and one with value -2 becomes a separator.
        if(c.getLabel(i)==null) { if(v==-2) m.addSeparator(); continue; }
        JMenuItem it=flags ? new JCheckBoxMenuItem(c.getLabel(i),c.isSelected(i)) : new JRadioButtonMenuItem(c.getLabel(i),c.isSelected(i));
        if(!flags) group.add(it);
        it.setEnabled(!c.isDisabled(i));
        // The callback runs before c is updated. Flags: value 0b0101 and v=1 give 0b0111. Radio:
        // the value becomes v.
        it.addActionListener(e -> act(() -> { set.accept(v); c.setValue(flags ? c.getValue() ^ 1 << v : v); }));
        m.add(it);
      }
    });
  }

  private JMenuItem item(final JMenu m,final String label,final Runnable job) {
    JMenuItem it=m.add(label);
    it.addActionListener(e -> act(job));
    return it;
  }

  private JCheckBoxMenuItem check(final JMenu m,final String label,final boolean on,final BooleanSupplier toggle) {
    JCheckBoxMenuItem it=new JCheckBoxMenuItem(label,on);
    // The mark comes from the supplier's result, not from the state Swing toggled on click.
    it.addActionListener(e -> act(() -> it.setSelected(toggle.getAsBoolean())));
    m.add(it);
    return it;
  }

  /** A file job: the chooser, the job, its result kept (if keep) and its directory used next. */
  private JMenuItem file(final JMenu m,final String label,final boolean save,final UnaryOperator<File> job,final Consumer<File> keep) {
    return item(m,label,() -> {
      // The machine is paused while the chooser is open; on cancel, act still resumes it.
      pc80.pause();
      JFileChooser fc=new JFileChooser(dir);
      if((save ? fc.showSaveDialog(this) : fc.showOpenDialog(this))!=JFileChooser.APPROVE_OPTION) return;
      File f=job.apply(fc.getSelectedFile());
      // A folder result becomes the next start folder itself; a file result contributes its parent
      // folder.
      dir=f.isDirectory() ? f : f.getAbsoluteFile().getParentFile();
      if(keep!=null && !f.isDirectory()) keep.accept(f);
    });
  }

  private void act(final Runnable job) {
    job.run();
    // The user's pause outlasts every menu action.
    if(!paused) pc80.resume();
  }

  /** Called by JMenuBar80 when a menu opens or closes. */
  public void menuSelectionChanged(final boolean isIncluded) {
    // Opening pauses with the menu resume timer; closing resumes unless the user paused.
    if(isIncluded) pc80.pause(PC8000.RESUME_TIMER_MENU);
    else if(!paused) pc80.resume();
  }

  /** Called by JPanel80: the button of the touch panel under the mouse. */
  public String getToolTipText(final MouseEvent e) {
    // A null result means no tooltip when no touch panel is loaded.
    return pc80.getPanelName()==null ? null : pc80.getPanelLabel(e.getX(),e.getY());
  }

  private void quit() {
    // Settings are stored before the window is disposed and the process exits.
    store(cfg,pc80);
    dispose();
    System.exit(0);
  }

  /** Stops the machine and writes the settings back; the menus keep the other values in cfg. */
  static void store(final j80cfg cfg,final PC8000 pc80) {
    // The machine is stopped first, so the mode read below is its final one. The dipsw key gets
    // whatever dipSW.setValue returns.
    pc80.exit();
    cfg.dipsw=cfg.dipSW.setValue(pc80.getMode());
    cfg.basic.setValue(pc80.getBasicMode());
    cfg.save();
  }
}
