/*
 * Describes a ZoKrates type as a base keyword plus zero or more array dimensions, and derives its
 * bit size, its per-element access expressions and its source text from them. Dimensions are kept
 * as Objects: bit size and access lists need Integers, while rendering also accepts Strings and
 * null, which prints an empty bracket pair. equals and hashCode compare the keyword and the
 * dimensions element by element.
 */
package at.evtavel.zok_compiler.zokrates.program;

import at.evtavel.zok_compiler.zokrates.ZokratesException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;

public class ZokratesType extends Zokrates {
    private final static Logger logger = Logger.getLogger(ZokratesType.class);

    public final ZokratesTypeKeyword zokTypeKeyword;
    public final Object[] arraySizes;

    public ZokratesType(ZokratesTypeKeyword zokTypeKeyword, Object... arraySizes){
        this.zokTypeKeyword = zokTypeKeyword;
        this.arraySizes = arraySizes;
    }

    /**
     * Multiplies the keyword bits by each dimension, so field[4] gives four times the FIELD bits
     * and no dimensions gives the keyword bits alone. A non-Integer dimension logs an error and
     * returns 0, which then adds nothing to a sum of bit sizes.
     */
    protected int getBitSize(){
        if(this.arraySizes == null) return this.zokTypeKeyword.bits;

        int bitSize = this.zokTypeKeyword.bits;
        for (Object arraySize : this.arraySizes) {
            if(!(arraySize instanceof Integer)){
                logger.error(String.format("Cannot get bit size if array size element is non integer. element: %s", arraySize));
                return 0;
            }
            bitSize *= (int)arraySize;
        }
        return bitSize;
    }

    /**
     * A scalar gives one access by id, and a one-dimensional array of size 3 gives id[0], id[1],
     * id[2]; more dimensions throw.
     */
    protected List<ZokratesAccessExpr> getAccesses(String id) throws ZokratesException {
        List<ZokratesAccessExpr> ret = new ArrayList<>();
        if(this.arraySizes == null || this.arraySizes.length == 0){
            // only one element
            ret.add(new ZokratesAccessExpr(id));
        }else if(this.arraySizes.length == 1){
            // array
            if(!(this.arraySizes[0] instanceof Integer)) throw new ZokratesException(String.format("Cannot get access of a non integer type. element: %s", this.arraySizes[0]));
            int arraySize = (int)this.arraySizes[0];
            for(int i = 0 ; i < arraySize ; i ++){
                ret.add(new ZokratesAccessExpr(id, i));
            }
        }else{
            // multidimensional arrays not supported yet
            throw new ZokratesException("Multidimensional arrays not supported");
        }
        return ret;
    }

    @Override
    public String getString() throws ZokratesException {
        StringBuilder stringBuilder = new StringBuilder();
        for(Object arraySize : this.arraySizes){
            if(arraySize != null && !(arraySize instanceof Integer)  && !(arraySize instanceof String)){
                throw new ZokratesException("Invalid ArrayType");
            }
            String arraySizeStr = "";
            if(arraySize != null)
                arraySizeStr = arraySize.toString();
            stringBuilder.append("[").append(arraySizeStr).append("]");
        }

        return this.zokTypeKeyword.str + stringBuilder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ZokratesType that = (ZokratesType) o;
        return zokTypeKeyword == that.zokTypeKeyword && Arrays.equals(arraySizes, that.arraySizes);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(zokTypeKeyword);
        result = 31 * result + Arrays.hashCode(arraySizes);
        return result;
    }
}
