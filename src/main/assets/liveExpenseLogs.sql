select id
from {prefix}ExpenseLog
where uploadDatetime is null
order by id {sortOrder}
