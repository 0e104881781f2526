// Stand-in for the kd.bos host platform: a sub-entry entity (an entry under an entry) in entity metadata.
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntryEntity {
}
