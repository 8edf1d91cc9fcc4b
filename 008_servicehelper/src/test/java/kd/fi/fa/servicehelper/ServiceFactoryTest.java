/*
 * Checks that getService throws a RuntimeException whose message is the requested name followed by
 * a not-found text.
 */
package kd.fi.fa.servicehelper;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The name lookup refuses unknown, wrongly cased and null names. */
class ServiceFactoryTest {
    @Test
    void unknownOrNullServiceNameIsRefused() {
        assertEquals("NoSuchService对应的服务实现未找到。", assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService")).getMessage());
        // The lowercase name is refused, so the lookup is case-sensitive.
        assertEquals("facardlistservice对应的服务实现未找到。", assertThrows(RuntimeException.class, () -> ServiceFactory.getService("facardlistservice")).getMessage());
        // A null name is written as null in the message rather than failing another way.
        assertEquals("null对应的服务实现未找到。", assertThrows(RuntimeException.class, () -> ServiceFactory.getService(null)).getMessage());
    }
}
