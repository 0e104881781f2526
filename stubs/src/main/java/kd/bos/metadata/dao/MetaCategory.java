// Stand-in for the kd.bos host platform: the kinds of runtime metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
