package br.com.meldaria.extensions.actionbutton;

/**
 * Execução de uma query SQL entregue pelo motor de workflow: os parâmetros
 * preenchem os '?' da query, next() avança para a próxima linha e getValor lê
 * uma coluna da linha atual.
 */
public interface QueryExecutor {
	void executeQuery(String sql, Object... parametros) throws Exception;

	boolean next() throws Exception;

	Object getValor(String nomeCampo) throws Exception;

	void close();
}
