package org.solbevo.upnp.misc;

/** Warning: This class is not defined in the UPnP specification!
 * 
 * The main purpose of this class is to separate the IDs in the framework
 * from other strings from the UPn specification and other Strings 
 * which are not part of an external context. With this distinction it's
 * more clear which strings are provided from the UPnP specification and which not.
 * <p>
 * There are different types of ids in UPnP: ids for devices and for containers.
 * With a mechanism for program checks this IDs couldn't be confused.
 */
public class Identifier implements Comparable<Identifier>{

    private final String identifier;

    public static final class DeviceIdentifier extends Identifier {

        private final String label;
        /** Uses the id as label.
         */
        public DeviceIdentifier(String id) throws IllegalArgumentException{
            // The label is the same string as the id.
            this(id,id);
        }

        /**
         * @throws IllegalArgumentException
         */
        public DeviceIdentifier(String label, String id) throws IllegalArgumentException{
            super(id);
            // A null or empty label falls back to the id, which the super constructor already
            // checked, so getLabel is never null or empty.
            if (label == null || label.isEmpty()){
                this.label = id;
            } else {
                this.label = label;
            }
        }

        public String getLabel(){
            return this.label;
        }
    }


    public static final class ContainerIdentifier extends Identifier{

        public ContainerIdentifier(String id) throws IllegalArgumentException{
            super(id);
        }
    }

    public Identifier(String id) throws IllegalArgumentException{
        // Assigned before validation, but the constructor throws, so no instance with a null or
        // empty id is ever created.
        this.identifier = id;
        if (id == null){
            throw new IllegalArgumentException("ID must not ne null");
        }
        if (id.isEmpty()){
            throw new IllegalArgumentException("ID must not ne null");
        }
    }

    public String getValue(){
        return this.identifier;
    }

    @Override
    public String toString() {
        return this.identifier + " (" + this.getClass().getSimpleName() + ")";
    }

    /**
     * Ordering is plain String order of the ids. A null argument sorts after this.
     */
    public int compareTo(Identifier o) {
        if (o == null){
            return -1;
        }
        return this.identifier.compareTo(o.identifier);
    }

    @Override
    public int hashCode() {
        // Based on the id only, matching equals.
        return this.identifier.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The subclass is ignored: a DeviceIdentifier and a ContainerIdentifier with the same
        // value are equal.
        if (obj instanceof Identifier){
            if (compareTo((Identifier) obj) == 0){
                return true;
            }
            return false;
        }
        return false;
    }
}
