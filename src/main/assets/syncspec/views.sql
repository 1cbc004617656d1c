-- Named read queries over the local replica (SyncSpec.parseViews, SqlDb.view).
-- Each view starts at its "name" header line; parameters are :named.
-- A task's day is scheduled_date, else due_date. Rules (tasks with a recurrence) are not day items.
-- seconds = closed, non-deleted time entries of the task; repeat = its own recurrence, else its
-- live series source's.

-- name: today :anchor
select t.*,
  (select cast(round(sum((julianday(e.ended_at) - julianday(e.started_at)) * 86400.0)) as integer)
     from time_entries e
    where e.task_id = t.id and e.deleted_at is null and e.ended_at is not null) as seconds,
  coalesce(t.recurrence,
    (select r.recurrence from tasks r where r._key = t.series_id and r.deleted_at is null)) as repeat
from tasks t
where t.deleted_at is null and t.recurrence is null
  and coalesce(t.scheduled_date, t.due_date) = :anchor
order by t.day_rank is null, t.day_rank, t.created_at;

-- name: overdue :anchor
select t.*,
  (select cast(round(sum((julianday(e.ended_at) - julianday(e.started_at)) * 86400.0)) as integer)
     from time_entries e
    where e.task_id = t.id and e.deleted_at is null and e.ended_at is not null) as seconds,
  coalesce(t.recurrence,
    (select r.recurrence from tasks r where r._key = t.series_id and r.deleted_at is null)) as repeat
from tasks t
where t.deleted_at is null and t.recurrence is null
  and coalesce(t.status, '') not in ('done', 'dropped')
  and coalesce(t.scheduled_date, t.due_date) < :anchor
order by coalesce(t.scheduled_date, t.due_date), t.day_rank is null, t.day_rank, t.created_at;

-- name: undated
select t.id
from tasks t
where t.deleted_at is null and t.recurrence is null and t.parent_id is null
  and t.scheduled_date is null and t.due_date is null
  and coalesce(t.status, '') not in ('done', 'dropped');

-- name: week :anchor
select t.*,
  (select cast(round(sum((julianday(e.ended_at) - julianday(e.started_at)) * 86400.0)) as integer)
     from time_entries e
    where e.task_id = t.id and e.deleted_at is null and e.ended_at is not null) as seconds,
  coalesce(t.recurrence,
    (select r.recurrence from tasks r where r._key = t.series_id and r.deleted_at is null)) as repeat
from tasks t
where t.deleted_at is null and t.recurrence is null
  and coalesce(t.scheduled_date, t.due_date)
      between date(:anchor, 'weekday 0', '-6 days') and date(:anchor, 'weekday 0')
order by coalesce(t.scheduled_date, t.due_date), t.day_rank is null, t.day_rank, t.created_at;

-- name: month :anchor
select t.*,
  (select cast(round(sum((julianday(e.ended_at) - julianday(e.started_at)) * 86400.0)) as integer)
     from time_entries e
    where e.task_id = t.id and e.deleted_at is null and e.ended_at is not null) as seconds,
  coalesce(t.recurrence,
    (select r.recurrence from tasks r where r._key = t.series_id and r.deleted_at is null)) as repeat
from tasks t
where t.deleted_at is null and t.recurrence is null
  and coalesce(t.scheduled_date, t.due_date)
      between date(:anchor, 'start of month') and date(:anchor, 'start of month', '+1 month', '-1 day')
order by coalesce(t.scheduled_date, t.due_date), t.day_rank is null, t.day_rank, t.created_at;

-- name: rules_this_week :today
-- One row per live rule; week maps each date of this Monday-based week to the status of the
-- occurrence spawned for it (series_id = the rule's id).
select r.id, r.title, r.recurrence, r.pomodoros, r.rest, r.scheduled_time, r.category,
  r.remind, r.remind_before, r.remind_offset_min, r.note,
  date(:today, 'weekday 0', '-6 days') as week_start,
  (select json_group_object(coalesce(o.scheduled_date, o.due_date), o.status)
     from tasks o
    where o.series_id = r.id and o.id <> r.id and o.parent_id is null
      and o.deleted_at is null and o.recurrence is null
      and coalesce(o.scheduled_date, o.due_date)
          between date(:today, 'weekday 0', '-6 days') and date(:today, 'weekday 0')) as week
from tasks r
where r.parent_id is null and r.recurrence is not null and r.deleted_at is null
order by r.created_at, r.id;

-- name: repeat :id
select coalesce(t.recurrence,
    (select r.recurrence from tasks r where r._key = t.series_id and r.deleted_at is null)) as repeat
from tasks t
where t._key = :id;

-- name: crumb :id
-- Ancestor titles of the task, root first, the task itself left out (64 levels at most).
with recursive up(id, depth) as (
  select parent_id, 1 from tasks where _key = :id
  union all
  select t.parent_id, up.depth + 1 from up join tasks t on t._key = up.id
   where t.parent_id is not null and up.depth < 64
)
select t.title
from up join tasks t on t._key = up.id
order by up.depth desc;

-- name: subtree :id
-- Every live descendant of the task, by rank then creation.
with recursive down(id) as (
  select :id
  union
  select c.id from down join tasks c on c.parent_id = down.id where c.deleted_at is null
)
select t.*,
  (select cast(round(sum((julianday(e.ended_at) - julianday(e.started_at)) * 86400.0)) as integer)
     from time_entries e
    where e.task_id = t.id and e.deleted_at is null and e.ended_at is not null) as seconds
from down join tasks t on t._key = down.id
where t._key <> :id
order by t.rank, t.created_at;

-- name: task_seconds
select task_id,
  cast(round(sum((julianday(ended_at) - julianday(started_at)) * 86400.0)) as integer) as seconds
from time_entries
where deleted_at is null and ended_at is not null and task_id is not null
group by task_id;
