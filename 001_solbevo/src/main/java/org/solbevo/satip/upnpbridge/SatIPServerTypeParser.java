/*
 * Turns a comma-separated tuner declaration into SatIPTuner objects, each entry written as a
 * modulation system name, a dash and a frontend count, e.g. "NAME-2". Parsing runs once in the
 * constructor, and getTuners returns the result.
 */
package org.solbevo.satip.upnpbridge;

import java.util.Collection;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.solbevo.satip.ModulationSystem;
import org.solbevo.satip.SatIPTuner;

public class SatIPServerTypeParser
{
  private final Collection<SatIPTuner> tuners = new LinkedList();
  
  public SatIPServerTypeParser(String declaration)
  {
    parseTuners(declaration);
  }
  
  private void parseTuners(String declaration)
  {
    // A null or empty declaration yields an empty tuner collection.
    if ((declaration == null) || (declaration.isEmpty())) {
      return;
    }
    StringTokenizer tokenizer = new StringTokenizer(declaration, ",");
    while (tokenizer.hasMoreTokens())
    {
      SatIPTuner tuner = parseEntry(tokenizer.nextToken());
      // Malformed entries are skipped silently rather than failing the whole declaration.
      if (tuner != null) {
        this.tuners.add(tuner);
      }
    }
  }
  
  private SatIPTuner parseEntry(String entry)
  {
    if ((entry == null) || (entry.isEmpty())) {
      return null;
    }
    // Splits at the first dash; both sides are trimmed, so "NAME - 2" parses the same as "NAME-2".
    int index = entry.indexOf('-');
    if (index < 0) {
      return null;
    }
    String systemName = entry.substring(0, index).trim();
    String frontendText = entry.substring(index + 1).trim();
    
    ModulationSystem system = null;
    for (ModulationSystem s : ModulationSystem.values()) {
      // The name is matched case-insensitively against every ModulationSystem; unknown names drop
      // the entry.
      if (s.getModulationSystemName().equalsIgnoreCase(systemName))
      {
        system = s;
        break;
      }
    }
    if (system == null) {
      return null;
    }
    try
    {
      int noFrontends = Integer.parseInt(frontendText);
      return new SatIPTuner(system, noFrontends);
    }
    catch (Exception ex) {}
    return null;
  }
  
  public Collection<SatIPTuner> getTuners()
  {
    return this.tuners;
  }
}
