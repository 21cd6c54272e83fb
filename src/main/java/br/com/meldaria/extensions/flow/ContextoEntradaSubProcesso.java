package br.com.meldaria.extensions.flow;

import br.com.meldaria.extensions.actionbutton.Registro;

/**
 * Context given when a subprocess line is about to be created from the parent process line. It
 * adds to ContextoFlow the means to pass field values and build formatted or native records for
 * that new subprocess line.
 */
public interface ContextoEntradaSubProcesso extends ContextoFlow {
	/**
	 * Permite passar o valor de um campo a partir desta entidade (especificamente
	 * da linha do processo pai) para a linha do subprocesso que será criada. Caso o
	 * tipo de dado do campo no subprocesso seja uma lista, deve ser utilizado o
	 * valor da chave de resultado.
	 * 
	 * @param nomeCampo nome do campo no subprocesso
	 * @param valor     valor do campo
	 */
	void setCampoSubProcesso(String nomeCampo, Object valor);

	/**
	 * Retorna objeto para preenchimento de registros formatados a partir deste
	 * contexto (linha do processo). IMPORTANTE: todos os entidades que serão
	 * alteradas neste objeto <b>DEVEM</b> ter sido definidas após a criação do
	 * objeto
	 * 
	 * @param nomeEntidade nome da entidade com registros formatados associada ao
	 *                     processo
	 * @return
	 * @throws Exception
	 */
	Registro novaLinhaFormatadoSubProcesso(String nomeEntidade) throws Exception;

	/**
	 * Retorna objeto com dados para preenchimento de registro nativo (instância do
	 * Jape) a partir deste contexto (linha do processo). IMPORTANTE: todos os
	 * entidades que serão alteradas neste objeto <b>DEVEM</b> ter sido definidas
	 * após a criação do objeto
	 * 
	 * @param nomeEntidade nome da entidade com registros formatados associada ao
	 *                     processo
	 * @return
	 * @throws Exception
	 */
	Registro novaLinhaNativoSubProcesso(String nomeEntidade) throws Exception;

}
