// Stands in for the platform's br.com.meldaria.modelcore.crudlisteners.ParallelableDataSetLoader: marks a CRUD listener whose rows may be loaded in parallel.
package br.com.meldaria.modelcore.crudlisteners;

public interface ParallelableDataSetLoader {
}
