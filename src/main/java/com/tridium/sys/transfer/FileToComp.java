package com.tridium.sys.transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.file.BIComponentFile;
import javax.baja.space.Mark;
import javax.baja.sys.BObject;

/**
 * The source files are merged into a single component mark and then handed to the
 * component-to-component transfer.
 */
public class FileToComp extends CompToComp
{

/**
 * Perform the transfer.
 */
public TransferResult transfer()
  throws Exception
{
  // get mark for contained components
  mark = filesToCompMark();

  // delegate rest to component transfer
  return super.transfer();
}

/**
 * Get the mark from the list of component files.
 */
private Mark filesToCompMark() throws Exception
{
  BObject[] files = mark.getValues();
  List<String> names = new ArrayList<>();
  List<BObject> values = new ArrayList<>();
  
  // The map is used only as a set of handles seen so far, across all files.
  Map<Object,Object> handles = new HashMap<>(files.length * 2);  

  for (int i=0; i<files.length; i++)
  {
    // One file that is not a component file aborts the whole transfer before anything is copied.
    if (!(files[i] instanceof BIComponentFile))
      throw new Exception("Only IComponentFiles files may be transfered to a component");

    // for each file, read out it's Mark
    Mark m = ((BIComponentFile) files[i]).readComponents();

    // store values
    BObject[] vals = m.getValues();
    String[] nams = m.getNames();
    
    for (int n=0; n<vals.length; n++)
    {
      names.add(nams[n]);
      values.add(vals[n]);

      // reject duplicate handles across files
      if (vals[n].isComponent())
      {
        Object handle = vals[n].asComponent().getHandle();
        // Values with no handle are never checked for duplicates.
        if (handle!=null)
        {
          if (handles.containsKey(handle))  
            throw new Exception("Duplicate handles found in files, must transfer to component individually");
          handles.put(handle, handle);
        }            
      }
    }
  }
  
  // make mark  
  return new Mark(
    values.toArray(new BObject[values.size()]), 
    names.toArray(new String[names.size()]));
} 

}
