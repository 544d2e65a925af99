/*
 * Byte counts used to set buffer limits; for example, the handshake header is three BYTE sizes, 3
 * bytes.
 */
package obritix.ftc_1_4.common.logic;

/**
 * Tamanho em bytes dos tipos primitivos enviados no protocolo.
 */
public enum PrimitiveTypeSize {
    BYTE(1), LONG(8);

    private final int size;

    private PrimitiveTypeSize(int size) {
        this.size = size;
    }

    public int getSize() {
        return this.size;
    }
}
