package br.com.meldaria.extensions.flow;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.actionbutton.Registro;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Contexto para obtenção do campo, linhas do formulário e processo atuais, além
 * de outros dados. Através de instâncias de <strong>Registro</strong> é possível
 * salvar dados nos formulários associados ao processo exceto os campos
 * <strong>CONTROLE DE MALOTE, CAMPO STATUS DE APROVAÇÃO e LINHAS DE APROVAÇÃO
 * DO WORKFLOW</strong>, que se tentar manipular lançará uma exceção. Para salvar
 * os dados deve-se chamar o método save() do objeto retornado.
 */
public interface ContextoFlowGet {

	/**
	 * Retorna uma instância pronta para a execução de query SQL.
	 * 
	 * @return QueryExecutor
	 */
	QueryExecutor getQuery();

	/**
	 * Retorna o valor de um parâmetro informado
	 * 
	 * @param nome nome do parâmetro
	 * @return o valor do parâmetro
	 */
	Object getParametroSistema(String nome);

	/**
	 * Retorna o CODUSU do usuários logado.<br/>
	 * Obs: Caso o fluxo seja disparado de alguma tela que não a TGFMAR o CODUSU
	 * retornador é 0
	 * 
	 * @return CODUSU
	 */
	BigDecimal getUsuarioLogado();

	/**
	 * Retorna o valor de um campo específico do processo. Consegue ler todos os
	 * campos (inclusive grids), não apenas os campos que estão no layout. Os campos
	 * que estão dentro de "Processos Relacionados" devem ser lidos com
	 * <pre>
	 * getCampo("NOMESUBPROCESSO.campo")
	 * </pre>
	 * Os mesmos devem estar aninhados na forma
	 * <pre>
	 * NOMESUBPROCESSO.CAMPOPROCESSO;CAMPOPADRAO = VALOR1,VALOR2
	 * </pre>
	 * em caso de campos padrão
	 * <pre>
	 * NOMEUSUARIO.NOMECAMPO = VALOR1,VALOR2
	 * </pre>
	 * 
	 * 
	 * @param nomeCampo o nome do campo no banco de dados
	 * @return
	 */
	Object getCampo(String nomeCampo);

	/**
	 * Retorna o valor do campo identificado por nomeCampoRetorno do registro
	 * pesquisado por uma entidade (nomeEntidade) usando o filtro de um campo
	 * (nomeCampoFiltro cujo valor é valorFiltro). Caso nenhum registro seja
	 * encontrado, é retornado null.
	 * 
	 * @param nomeEntidade
	 * @param nomeCampoRetorno
	 * @param nomeCampoFiltro
	 * @param valorFiltro
	 * @return
	 * @throws Exception
	 */
	Object buscarDado(String nomeEntidade, String nomeCampoRetorno, String nomeCampoFiltro, Object valorFiltro)
			throws Exception;

	/**
	 * Retorna um mapa de dados para um registro específico. Portanto para
	 * nomeCampos é dito quais campos de uma entidade deve ser carregados.
	 * 
	 * @param nomeCampos
	 * @param nomeEntidade
	 * @param nomeCampoFiltro
	 * @param valorFiltro
	 * @return
	 * @throws Exception
	 */
	Map<String, Object> buscarDados(String[] nomeCampos, String nomeEntidade, String nomeCampoFiltro,
			Object valorFiltro) throws Exception;

	/**
	 * Retorna uma coleção de linhas (campo-valor) filtradas a partir dos dados do
	 * servidor.
	 * 
	 * @param nomeCampos
	 * @param nomeEntidade
	 * @param nomeCampoFiltro
	 * @param valorFiltro
	 * @return
	 * @throws Exception
	 */
	Collection<Map<String, Object>> buscarLinhas(String[] nomeCampos, String nomeEntidade, String nomeCampoFiltro,
			Object valorFiltro) throws Exception;

	/**
	 * Obtém as linhas formatadas da entidade fornecida
	 * 
	 * @param nomeEntidade nome da entidade com registros formatados associada ao
	 *                     processo
	 * @throws Exception
	 * @return
	 */
	Registro[] getLinhasFormulario(String nomeEntidade) throws Exception;

	/**
	 * Obtém as linhas formatadas da entidade fornecida, seguindo um determinado
	 * filtro a partir de um par campo-valor
	 * 
	 * @param nomeEntidade nome da entidade com registros formatados associada ao
	 *                     processo
	 * @param nomeCampo    o nome do campo para filtrar (dado de valor do prórpio
	 *                     processo)
	 * @param value        valor do campo (pode ser obtido através dos métodos da
	 *                     classe)
	 * @return
	 * @throws Exception
	 */
	Registro[] getLinhasFormularioAtividade(String nomeEntidade, String nomeCampo, String value) throws Exception;

	/**
	 * Obtém os valores nativos das linhas, devem ser aqueles relacionados à
	 * entidade fornecida
	 * 
	 * @param nomeEntidade nome da entidade com registros nativos associada ao
	 *                     processo
	 * @throws Exception
	 * @return
	 */
	Registro[] getLinhasFormularioNativo(String nomeEntidade) throws Exception;

	/**
	 * Varre a entidade pesquisando a partir das chaves fornecidas - na mesma ordem
	 * que foi estabelecida no DAO.
	 * 
	 * @param nomeEntidade - entidade que corresponde ao registro que se deseja
	 *                     obter
	 * @param chaves       - lista de chaves provenientes do DAO com os seus
	 *                     respectivos valores;
	 * @return Registro
	 * @throws Exception
	 */
	Registro carregaLinha(String nomeEntidade, Object[] chaves) throws Exception;

	/**
	 * Devolve o ID da instância do processo Workflow
	 * 
	 * @return
	 */
	Object getIdInstanceProcesso();

	/**
	 * Devolve o ID da instância da tarefa atual dentro do processo Workflow
	 * 
	 * @return
	 */
	Object getIdInstanceTarefa();

	/**
	 * Devolve o código do processo associado
	 * 
	 * @return
	 */
	BigDecimal getCodProcesso();

	/**
	 * Devolve a versão do processo associado à instância do processo
	 * 
	 * @return
	 */
	BigDecimal getVersao();

	/**
	 * Devolve o nome das colunas do processo
	 * 
	 * @return
	 */
	String[] getCampos();

	/**
	 * Devolve o e-mail do solicitante
	 * 
	 * @return
	 * @throws Exception
	 */
	String getEmailSolicitante() throws Exception;

	/**
	 * Devolve a data de criação do processo
	 * 
	 * @param idInstanceProcesso
	 * @return
	 * @throws Exception
	 */
	Object getDhCriacao(Object idInstanceProcesso) throws Exception;
	
	/**
	 * Devolve o código do usuário inicial do processo
	 * 
	 * @return
	 */
	BigDecimal getUsuarioInclusao();
	
	/**
	 * Devolve a data de criação da instância do processo
	 * 
	 * @return
	 */
	Object getDhInclusao();
	
	/**
	 * Devolve o objeto da classe IPSInstanciaProcesso com toda a ordem de servico
	 * @return Map<String, Object>
	 */
	Map<String, Object> getIObjectInstanciaProcesso();

		
}
