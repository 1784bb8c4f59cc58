/*
 * Assembles the sections of one table id into a list indexed by section number. The first section
 * passed to addSection sets the slot count from its last section number, and later sections fill
 * their own slots. At most one incomplete section may be open at a time, and currentSectionNumber
 * tracks it. isTableComplete reports when every slot holds a complete section, and finishTable
 * then strips SkipSection placeholders. getArrSections and finishTable both throw unless a section
 * has been added.
 */
package org.solbevo.satip.dvb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A complete table consists of one or more sections.
 * 
 */
public class Table {

	/**
	 * Dummy section that is not parsed; removed when the table is finished.
	 * 
	 */
	static class SkipSection extends AbstractSection {

		/**
		 * Section index 0 and last section number 0 let this placeholder fill a one-slot table on
		 * its own.
		 */
		public SkipSection(final int payloadLength) {
			super(0, payloadLength);
			setLastSectionNumber(0);
			// Exactly 1 section
		}

		@Override
		public void processSection() {
			// Do nothing. Cannot parse anything.
		}
	}

	private static final Logger LOG = Logger.getLogger(Table.class.getName());

	private final int tableId;
	/**
	 * -1 means no incomplete section is open; otherwise it is the slot index of the section still
	 * being filled.
	 */
	private int currentSectionNumber = -1;
	private int lastSectionNumber = -1;
	private List<AbstractSection> listSections = null;
	private boolean alreadyFinished = false;

	public Table(final int tableId) {
		this.tableId = tableId;
	}

	private void setLastSectionNumber(final int lastSectionNumber) {
		if (lastSectionNumber < 0) {
			throw new IllegalArgumentException("Illegal last section number");
		}
		// Slots are pre-filled with null so that set and get by index work; e.g. last section
		// number 2 gives 3 slots, indices 0 to 2.
		final ArrayList<AbstractSection> tmpList = new ArrayList<AbstractSection>(
				lastSectionNumber + 1);
		for (int i = 0; i < lastSectionNumber + 1; i++) {
			tmpList.add(null);
		}
		this.listSections = tmpList;
		this.lastSectionNumber = lastSectionNumber;
	}

	public final void finishTable() {
		if (listSections == null) {
			throw new IllegalStateException("bad state");
		}

		// Later calls return early and leave the list as the first call left it.
		if (alreadyFinished) {
			return;
		}

		this.currentSectionNumber = -1;
		// Remove all dummy sections:
		for (int i = listSections.size(); i > 0; i--) {
			if (listSections.get(i - 1) instanceof SkipSection) {
				this.listSections.remove(i - 1);
			}
		}

		alreadyFinished = true;
	}

	/**
	 * Add a section to the table.
	 * 
	 * @param section
	 * @throws IllegalStateException
	 *             if the section does not belong to me.
	 */
	void addSection(final AbstractSection section)
			throws IllegalStateException {
		if (this.tableId != section.getTableId()) {
			throw new IllegalStateException(
					"Section belongs to another table: table id " + tableId
							+ " <-> section table " + section.getTableId());
		}
		// A mismatch after the first section only logs a warning. The slot count stays as the
		// first section set it, so a larger index then fails the bounds check below.
		if (this.lastSectionNumber < 0) {
			setLastSectionNumber(section.getLastSectionNumber());
		} else if (this.lastSectionNumber != section.getLastSectionNumber()) {
			LOG.log(Level.WARNING,
					"Section "
							+ section.getSectionIndex()
							+ " announce a different max index of sections: "
							+ section.getLastSectionNumber() + " vs "
							+ this.lastSectionNumber);
		}
		if (section.getSectionIndex() >= this.listSections.size()) {
			throw new IllegalStateException("Section "
					+ section.getSectionIndex() + " has a index out of bounds");
		}
		if (this.listSections.get(section.getSectionIndex()) != null) {
			throw new IllegalStateException("Section "
					+ section.getSectionIndex() + " already present");
		}
		// Rejects a second incomplete section while one is open; a complete section is accepted
		// and clears currentSectionNumber.
		if ((getCurrentSection() != null) && !section.isSectionComplete()) {
			throw new IllegalStateException("Section "
					+ section.getSectionIndex()
					+ " is not complete, but there exists another incomplete section "
					+ getCurrentSectionNumber());
		}

		this.listSections.set(section.getSectionIndex(), section);
		if (section.isSectionComplete()) {
			this.currentSectionNumber = -1;
		} else {
			this.currentSectionNumber = section.getSectionIndex();
		}
	}

	/**
	 * @return the arrSections. if the table is not finished so far, than the
	 *         collection may not consist of only non-<code>null</code> sections.
	 * @throws IllegalStateException
	 *             if no section has been added yet.
	 */
	public Collection<AbstractSection> getArrSections() {
		if (listSections == null) {
			throw new IllegalStateException("bad state");
		}
		// Returns the live list, with null in each slot that has no section yet.
		return listSections;
	}

	/**
	 * Get the current (incomplete) section of multi-section tables.
	 */
	AbstractSection getCurrentSection() {
		if (listSections == null) {
			return null;
		}
		if (this.currentSectionNumber < 0) {
			return null;
		}
		return this.listSections.get(currentSectionNumber);
	}

	public int getTableId() {
		return this.tableId;
	}

	public int getCurrentSectionNumber() {
		return this.currentSectionNumber;
	}

	public final boolean isTableComplete() {
		if (listSections == null) {
			return false;
		}
		// Any null slot or incomplete section makes the result false; setLastSectionNumber always
		// creates at least one slot, so an empty list never returns true.
		for (AbstractSection section : this.listSections) {
			if (section == null) {
				return false;
			}
			if (!section.isSectionComplete()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Table [tableId=0x");
		builder.append(Integer.toHexString(tableId));
		builder.append(", ");
		if (listSections != null) {
			builder.append("listSections=");
			builder.append(listSections);
			builder.append(", ");
		}
		builder.append("alreadyFinished=");
		builder.append(alreadyFinished);
		builder.append("]");
		return builder.toString();
	}
}
