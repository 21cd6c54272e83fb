package br.com.meldaria.extensions.flow;

import br.com.meldaria.extensions.actionbutton.Registro;

/**
 * Context given after a subprocess ends. It adds read access to the finished subprocess's fields
 * and its formatted or native records, next to the parent line's ContextoFlow operations.
 */
public interface ContextoSaidaSubProcesso extends ContextoFlow {

	/**
	 * Obtém diretamente o valor de um campo do subprocesso que se encerrou
	 * 
	 * @param nomeCampo o nome do campo a ser obtido
	 * @return o valor do campo
	 */
	Object getCampoSubProcesso(String nomeCampo);

	/**
	 * Retorna os registros formatadas da entidade fornecida
	 * 
	 * @param nomeEntidadeFmt nome da entidade com registros formatados associada
	 *                        ao sub-processo que se encerrou
	 * @return
	 */
	Registro[] getLinhasFormatadoSubProcesso(String nomeEntidadeFmt);

	/**
	 * Retorna os registros nativos (da instância do Jape) da entidade fornecida
	 * 
	 * @param nomeEntidadeNativo nome da entidade com registros nativos associada ao
	 *                           sub-processo que se encerrou
	 * @return
	 */
	Registro[] getLinhasNativoSubProcesso(String nomeEntidadeNativo) throws Exception;

}
