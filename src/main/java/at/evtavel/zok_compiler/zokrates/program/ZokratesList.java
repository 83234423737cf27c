/*
 * Ordered container of Zokrates nodes that renders itself by joining its elements' strings with a
 * configurable separator. Elements are indented at their own depth. setIntendDepth pushes one
 * depth down to every element, so it must run before getString to take effect. Elements can be
 * appended, inserted at a moving front position, or viewed in equal-sized chunks.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class ZokratesList<T extends Zokrates> extends Zokrates {
    //define Log4j logger
    private final static Logger logger = Logger.getLogger(ZokratesList.class);

    protected final List<T> elements;
    protected String separator = ", ";
    /**
     * Next insertion point for addFront. It advances on each call and never moves back.
     */
    private int frontIndex = 0;

    public ZokratesList() {
        this.elements = new ArrayList<>();
    }

    public ZokratesList(final List<T> elements) {
        // Keeps the caller's list object, so later changes through either reference are visible to
        // both.
        this.elements = elements;
    }

    public ZokratesList(final T... elements) {
        // Arrays.asList is fixed-size, so add, add(List) and addFront throw
        // UnsupportedOperationException on a list built this way.
        this.elements = Arrays.asList(elements);
    }

    public void add(final T elem) {
        this.elements.add(elem);
    }

    public void add(final List<T> elements) {
        if (elements != null) {
            this.elements.addAll(elements);
        }
    }

    public void addFront(final T elem) {
        // Each front insertion lands after earlier ones. For example, addFront(a) then addFront(b)
        // on [x] gives [a, b, x].
        this.elements.add(this.frontIndex++, elem);
    }

    public int size(){
        return this.elements.size();
    }

    public boolean isEmpty(){
        return this.elements.isEmpty();
    }

    public void setSeparator(final String separator) {
        this.separator = separator;
    }

    public List<List<T>> splitListToChunks(final int chunkSize) throws ZokratesException {
        // The list must divide evenly; 6 elements with chunkSize 4 throws, and zero or a negative
        // size also throws.
        if ((chunkSize <= 0) || (this.elements.size() % chunkSize != 0)) {
            throw new ZokratesException("Invalid chunkSize to split list");
        }

        List<List<T>> ret = new ArrayList<>(this.elements.size() / chunkSize);

        for (int chunkCounter = 0; chunkCounter < (this.elements.size() / chunkSize); chunkCounter++) {
            // Each chunk is a subList view backed by elements, so 6 elements with chunkSize 2 give
            // three live views, not copies.
            ret.add(this.elements.subList(chunkCounter * chunkSize, (chunkCounter + 1) * chunkSize));
        }

        return ret;
    }

    @Override
    public void setIntendDepth(final Integer intendDepth) {
        // Sets the depth only on the elements, not on the list itself, since rendering reads each
        // element's depth.
        this.elements.forEach(e -> e.setIntendDepth(intendDepth));
    }

    @Override
    public String getString() throws ZokratesException {
        final String[] mappedStringValues = this.elements.stream().map(element -> {
            try {
                // An element whose getString throws is logged as a stack trace and rendered as an
                // empty string, so the list still joins.
                return (ZokratesIntend.get(element.intendDepth) + element.getString());

            } catch (final ZokratesException e) {
                e.printStackTrace();
            }
            return "";
        }).toArray(String[]::new);

        return String.join(this.separator, mappedStringValues);
    }
}
