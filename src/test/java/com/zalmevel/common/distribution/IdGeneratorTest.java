package com.zalmevel.common.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * IDs asked for one after another, as a batch insert does, are all different.
 */
class IdGeneratorTest {

    @Test
    void idsOfOneBatchAreDistinct() {
        Set<String> ids = new HashSet<>();
        Set<Long> longIds = new HashSet<>();
        for (int i = 0; i < 1000; i++) {
            ids.add(IdGenerator.generate());
            longIds.add(IdGenerator.generateLong());
        }
        assertEquals(1000, ids.size());
        assertEquals(1000, longIds.size());
    }
}
