// Stands in for the platform's br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener: the WMS service listener (plain stand-in: only the thread's record of the products whose address stock was updated).
package br.com.meldaria.modelcore.servicos.listeners;

import java.util.Map;

public class MgeWmsSPListener {
	public static final ThreadLocal<Map<Object, Object>> produtosAtualizadosPorEndereco = new ThreadLocal<Map<Object, Object>>();
}
